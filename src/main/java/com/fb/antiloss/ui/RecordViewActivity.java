/*
 * Hosts a LocationFragment as the screen's whole content. Because the host is not MainActivity,
 * that fragment shows its back button.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;

import com.fb.antiloss.BaseActivity;

/**
 * The record history, shown through the location tab's list.
 */
public class RecordViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LocationFragment()).commit();
        }
    }
}
