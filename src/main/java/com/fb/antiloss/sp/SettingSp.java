/*
 * Wraps the private setting preferences file with typed getters and setters, each for one key,
 * with a default returned while the key is unset. Setters use apply, so later reads in this
 * process see the value at once while the disk write finishes in the background.
 */
package com.fb.antiloss.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SettingSp {
    private final SharedPreferences mSp;

    private SettingSp(Context context) {
        // Holds the application context, so an instance created by a screen does not keep that
        // screen alive.
        mSp = context.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** Android keeps one SharedPreferences behind every instance. */
    public static SettingSp getInstance(Context context) {
        return new SettingSp(context);
    }

    /** 10, 15 or 20. */
    public int getAlarmDis() {
        // Defaults to 15, which BleService.isTooFar turns into a limit of -80 dBm.
        return mSp.getInt("alarm_dis", 15);
    }

    public void setAlarmDis(int dis) {
        mSp.edit().putInt("alarm_dis", dis).apply();
    }

    public String getPassword() {
        return mSp.getString("password", "");
    }

    public void setPassword(String password) {
        mSp.edit().putString("password", password).apply();
    }

    /** 0 closed, 1 open. */
    public int getPasswordState() {
        return mSp.getInt("password_state", 0);
    }

    public void setPasswordState(int state) {
        mSp.edit().putInt("password_state", state).apply();
    }

    /** 1 until the device-count server says otherwise. */
    public int getIsUsable() {
        return mSp.getInt("is_usable", 1);
    }

    public void setIsUsable(int usable) {
        mSp.edit().putInt("is_usable", usable).apply();
    }

    public String getUnusableMsg() {
        return mSp.getString("unusable_msg", "");
    }

    public void setUnusableMsg(String msg) {
        mSp.edit().putString("unusable_msg", msg).apply();
    }

    /** 1 Baidu, 2 Google. */
    public int getMapSelect() {
        return mSp.getInt("map_select", 1);
    }

    public void setMapSelect(int map) {
        mSp.edit().putInt("map_select", map).apply();
    }

    public boolean getNotDisturb() {
        // DeviceFragment checks this before sounding a loss alarm; the torch still follows the
        // tag's light flag when it is set.
        return mSp.getBoolean("not_disturb", false);
    }

    public void setNotDisturb(boolean notDisturb) {
        mSp.edit().putBoolean("not_disturb", notDisturb).apply();
    }
}
