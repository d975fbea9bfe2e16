/*
 * Keeps one SQLite database behind static methods: a tag table keyed by address with alarm flags,
 * rings and volumes, a table of checked addresses, and a table of positions that is only appended
 * to. init must run before any other call, because every method reaches the database through the
 * helper it creates. Each call asks the helper for the writable database instead of keeping one.
 * Flags are stored as 0 or 1 and read back by comparing with 1.
 */
package com.fb.antiloss.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.entity.LocationRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: stored tags with their alarm settings, the addresses already checked with
 * the device-count server, and the recorded positions.
 */
public class SQLiteDataController {
    private static final String DEVICE = "ble_device";
    private static final String USABLE = "usable_device";
    private static final String RECORD = "location_record";
    private static SQLiteOpenHelper sHelper;

    /** Called once, when the app starts. */
    public static synchronized void init(Context context) {
        // Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist yet,
        // so a schema changed here does not reach an existing install.
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), "antiloss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // addBleDevice sets only address and name, so a new tag starts with these
                // defaults: antilost on, light off, antiloss ring 0, find ring 1, both volumes 8.
                db.execSQL("CREATE TABLE " + DEVICE + " (address TEXT PRIMARY KEY, name TEXT,"
                        + " antilost INTEGER DEFAULT 1, light INTEGER DEFAULT 0,"
                        + " antiloss_ring INTEGER DEFAULT 0, antiloss_volume INTEGER DEFAULT 8,"
                        + " find_ring INTEGER DEFAULT 1, find_volume INTEGER DEFAULT 8)");
                db.execSQL("CREATE TABLE " + USABLE + " (address TEXT PRIMARY KEY, package_name TEXT)");
                // AUTOINCREMENT ids grow with each insert, which getAllLocationRecord uses to put
                // the newest record first.
                db.execSQL("CREATE TABLE " + RECORD + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " latitude REAL, longitude REAL, address TEXT, device_name TEXT,"
                        + " device_address TEXT, time INTEGER, lost INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static SQLiteDatabase db() {
        return sHelper.getWritableDatabase();
    }

    /**
     * Reads one integer column of one tag; an address that is not stored gives 0, so every flag
     * reads false and every ring and volume reads 0.
     */
    private static int getDeviceInt(String address, String column) {
        Cursor c = db().query(DEVICE, new String[]{column}, "address=?", new String[]{address},
                null, null, null);
        // The finally closes the cursor on every path, including the early return.
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Changes only the columns present in values; for an address that is not stored, no row
     * changes and nothing is thrown.
     */
    private static void updateDevice(String address, ContentValues values) {
        db().update(DEVICE, values, "address=?", new String[]{address});
    }

    /** Stores a tag seen for the first time; true when it was new. */
    public static boolean addBleDevice(String address, String name) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("name", name);
        // CONFLICT_IGNORE keeps an existing row, with its settings and first name; the insert then
        // returns -1, so the result is false.
        return db().insertWithOnConflict(DEVICE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * Deletes only the tag row; its checked-address entry and its recorded positions stay.
     */
    public static void deleteBleDevice(String address) {
        db().delete(DEVICE, "address=?", new String[]{address});
    }

    public static BleDevice getBleDevice(String address) {
        Cursor c = db().query(DEVICE, new String[]{"address", "name"}, "address=?",
                new String[]{address}, null, null, null);
        try {
            // Null when the address is not stored; getBleDeviceName passes that on as a null name.
            return c.moveToFirst() ? new BleDevice(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public static List<BleDevice> getAllBleDevice() {
        List<BleDevice> devices = new ArrayList<BleDevice>();
        // No ORDER BY, so the rows come in whatever order SQLite returns.
        Cursor c = db().query(DEVICE, new String[]{"address", "name"}, null, null, null, null, null);
        while (c.moveToNext()) {
            devices.add(new BleDevice(c.getString(0), c.getString(1)));
        }
        c.close();
        return devices;
    }

    public static String getBleDeviceName(String address) {
        BleDevice device = getBleDevice(address);
        return device == null ? null : device.getName();
    }

    public static boolean getBleDeviceAntilost(String address) {
        return getDeviceInt(address, "antilost") == 1;
    }

    public static boolean getBleDeviceAntilossLight(String address) {
        return getDeviceInt(address, "light") == 1;
    }

    public static int getBleDeviceAntilossVolume(String address) {
        return getDeviceInt(address, "antiloss_volume");
    }

    /**
     * Writes all three settings at once, so a caller that changes one must pass the current values
     * of the other two.
     */
    public static void updateBleDeviceAntilossLightAndVolume(String address, boolean antilost,
            boolean light, int volume) {
        ContentValues values = new ContentValues();
        values.put("antilost", antilost ? 1 : 0);
        values.put("light", light ? 1 : 0);
        values.put("antiloss_volume", volume);
        updateDevice(address, values);
    }

    public static int getBleDeviceAntilossRing(String address) {
        return getDeviceInt(address, "antiloss_ring");
    }

    public static void updateBleDeviceAntilossRing(String address, int ring) {
        ContentValues values = new ContentValues();
        values.put("antiloss_ring", ring);
        updateDevice(address, values);
    }

    public static int getBleDeviceFindRing(String address) {
        return getDeviceInt(address, "find_ring");
    }

    public static int getBleDeviceFindVolume(String address) {
        return getDeviceInt(address, "find_volume");
    }

    public static void updateBleDeviceFindRing(String address, int ring) {
        ContentValues values = new ContentValues();
        values.put("find_ring", ring);
        updateDevice(address, values);
    }

    /** True when this address was already checked with the device-count server. */
    public static boolean isBleDeviceIsUsableExist(String address) {
        Cursor c = db().query(USABLE, new String[]{"address"}, "address=?", new String[]{address},
                null, null, null);
        try {
            // Only whether a row exists is checked; package_name is not read here.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void addBleDeviceIsUsable(String address, String packageName) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("package_name", packageName);
        // CONFLICT_REPLACE overwrites the package name when the address is already present.
        db().insertWithOnConflict(USABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void recordLocation(double latitude, double longitude, String address,
            String deviceName, String deviceAddress) {
        record(latitude, longitude, address, deviceName, deviceAddress, false);
    }

    public static void recordLost(double latitude, double longitude, String address,
            String deviceName, String deviceAddress) {
        record(latitude, longitude, address, deviceName, deviceAddress, true);
    }

    /**
     * Stamps each row with the current wall-clock time in milliseconds; recordLocation and
     * recordLost differ only in the lost flag.
     */
    private static void record(double latitude, double longitude, String address,
            String deviceName, String deviceAddress, boolean lost) {
        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("address", address);
        values.put("device_name", deviceName);
        values.put("device_address", deviceAddress);
        values.put("time", System.currentTimeMillis());
        values.put("lost", lost ? 1 : 0);
        db().insert(RECORD, null, values);
    }

    /** Every record, newest first. */
    public static List<LocationRecord> getAllLocationRecord() {
        List<LocationRecord> records = new ArrayList<LocationRecord>();
        Cursor c = db().query(RECORD, new String[]{"latitude", "longitude", "address",
                "device_name", "device_address", "time", "lost"}, null, null, null, null, "id DESC");
        while (c.moveToNext()) {
            LocationRecord r = new LocationRecord();
            r.latitude = c.getDouble(0);
            r.longitude = c.getDouble(1);
            r.address = c.getString(2);
            r.deviceName = c.getString(3);
            r.deviceAddress = c.getString(4);
            r.time = c.getLong(5);
            r.lost = c.getInt(6) == 1;
            records.add(r);
        }
        c.close();
        return records;
    }
}
