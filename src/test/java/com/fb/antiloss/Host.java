/*
 * Shared helpers for the Robolectric tests. context and adapter reach the test application's
 * services, and start brings the app up ready for use. idle runs whatever the main looper has
 * queued, and tests call it after each broadcast or click before they assert.
 */
package com.fb.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fb.antiloss.ui.DeviceFragment;
import com.fb.antiloss.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host phone's part: Bluetooth LE present and on, then MainActivity from its launcher
 * intent with the real BleService bound (robolectric.bindRealServices).
 */
public class Host {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static ActivityController<MainActivity> start() {
        // The map is static, so it outlives each test's activity; clearing it first keeps warnings
        // left by an earlier test out of this one.
        DeviceFragment.isMapWaring.clear();
        // Bluetooth LE and the enabled adapter are set before the activity is built, so that
        // creating the activity already sees them.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // setup only creates, starts and resumes the activity; this drains the work those steps
        // posted to the main looper before the controller is handed back.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
