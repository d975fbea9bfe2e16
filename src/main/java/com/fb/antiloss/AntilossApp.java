/*
 * Keeps the one Application instance in a static field and opens the database helper at startup,
 * so the static calls used elsewhere find both ready.
 */
package com.fb.antiloss;

import android.app.Application;

import com.fb.antiloss.database.SQLiteDataController;

/**
 * Opens the database before any screen or the service uses it, and lends its context to the
 * parts that ring while no screen holds them.
 */
public class AntilossApp extends Application {
    private static AntilossApp sInstance;

    public static AntilossApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SQLiteDataController.init(this);
    }
}
