/*
 * Runs the Bluetooth LE side of the app: one scan at a time, one GATT connection per tag address,
 * and an RSSI poll every few seconds for distance alarms. A client binds, calls initialize, then
 * uses scan, connect and disconnect. Every result goes out as a broadcast, with the address under
 * device_address. The connected, closing, found and far sets are shared by the public calls and
 * the GATT callbacks, and they decide whether a drop counts as a loss and whether a weak signal
 * alarms again.
 */
package com.fb.antiloss.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.sp.SettingSp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Finds, connects and watches the tags, and tells the app what happens by broadcasts.
 */
public class BleService extends Service {
    /**
     * Service and characteristic the tag's presses arrive on; onServicesDiscovered looks both up,
     * and onCharacteristicChanged accepts only this characteristic.
     */
    public static final UUID KEY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client configuration descriptor of that characteristic; onServicesDiscovered writes the
     * enable-notification value to it.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long SCAN_PERIOD = 10000L;
    public static final long RSSI_PERIOD = 3000L;

    private final IBinder mBinder = new BleServiceBinder();
    /**
     * Main-looper handler that carries the scan timeout and the repeating RSSI poll; onDestroy
     * clears both with one call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One GATT handle per address; connect closes any older handle before storing a new one and
     * disconnect removes and closes it, so the map holds only open handles.
     */
    private final Map<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
    /** Tags whose link is up. */
    private final Set<String> mConnected = new HashSet<String>();
    /** Tags closed or removed on purpose: their disconnect is no loss. */
    private final Set<String> mClosing = new HashSet<String>();
    /** Tags announced in the running scan. */
    private final Set<String> mFound = new HashSet<String>();
    /** Tags already rung for being too far, until their signal is strong again. */
    private final Set<String> mFar = new HashSet<String>();
    private boolean mScanning;
    private boolean mTiming;
    /**
     * Alarm distance kept in memory and reloaded by mDisReceiver, so the RSSI callback never reads
     * preferences.
     */
    private int mAlarmDis;

    public class BleServiceBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final BroadcastReceiver mDisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAlarmDis = SettingSp.getInstance(context).getAlarmDis();
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Reads the signal of each connected tag whose antilost flag is on; the values arrive in
     * onReadRemoteRssi. It reposts itself, so once onCreate starts it, it runs until onDestroy
     * removes all callbacks.
     */
    private final Runnable mRssiRunnable = new Runnable() {
        @Override
        public void run() {
            for (String address : new ArrayList<String>(mConnected)) {
                BluetoothGatt gatt = mGatts.get(address);
                if (gatt != null && SQLiteDataController.getBleDeviceAntilost(address)) {
                    gatt.readRemoteRssi();
                }
            }
            mHandler.postDelayed(this, RSSI_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAlarmDis = SettingSp.getInstance(this).getAlarmDis();
        registerReceiver(mDisReceiver, new IntentFilter("con.calm.ble.action_alarm_dis_change"));
        mHandler.postDelayed(mRssiRunnable, RSSI_PERIOD);
    }

    @Override
    public void onDestroy() {
        // Removing every callback stops the poll and any pending scan timeout; close then marks
        // each tag as closing, so its disconnect is not taken for a loss.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mDisReceiver);
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** False when the phone has no Bluetooth adapter. */
    public boolean initialize() {
        // Keeps the adapter that scanning and connecting use; connect returns false without it,
        // while scan and stopScan call it directly and so need a successful initialize first.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Scans for tags, storing and announcing each new one. */
    public void scanLeDevice(boolean enable) {
        scan(enable, false);
    }

    /** Scans for the tags that MainActivity waits to reconnect. */
    public void scanTimingDevice(boolean enable) {
        scan(enable, true);
    }

    /**
     * A start during a running scan stops that scan first, so its timeout and callback end before
     * the new mode and an empty found set take over; a stop when no scan runs does nothing.
     */
    private void scan(boolean enable, boolean timing) {
        if (enable) {
            if (mScanning) {
                stopScan();
            }
            mTiming = timing;
            mFound.clear();
            mScanning = true;
            // stopScan removes this timeout, so a scan stopped early leaves no old timeout behind
            // to cut a later scan short.
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            broadcastUpdate("com.fb.ble.action.device_scanning", null);
        } else if (mScanning) {
            stopScan();
        }
    }

    private void stopScan() {
        mHandler.removeCallbacks(mStopScan);
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        broadcastUpdate("com.fb.ble.action.device_stop_scan", null);
    }

    /**
     * Called for every advertisement, often many times for one tag; mFound drops repeats, so each
     * address is handled once per scan.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            if (!mFound.add(address)) {
                return;
            }
            // A timing scan only reports the address. A normal scan also stores the tag, and sends
            // its name and address even when the address was already stored, because the insert is
            // then just ignored.
            if (mTiming) {
                broadcastUpdate("com.fb.ble.action.device_timing_found", address);
            } else {
                SQLiteDataController.addBleDevice(address, device.getName());
                Intent intent = new Intent("com.fb.ble.action.device_found");
                intent.putExtra("device_name", device.getName());
                intent.putExtra("device_address", address);
                sendBroadcast(intent);
            }
        }
    };

    /** Starts a GATT connection; true when started. */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // An older handle for the address is closed first, so two handles never run for one tag,
        // and the address leaves mClosing, so a later drop counts as a loss again.
        BluetoothGatt old = mGatts.remove(address);
        if (old != null) {
            old.close();
        }
        mClosing.remove(address);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false; the outcome arrives in onConnectionStateChange, so true here only
        // means the attempt started.
        BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mGatts.put(address, gatt);
        return true;
    }

    /** Connects every stored tag. */
    public void connAll() {
        for (BleDevice device : SQLiteDataController.getAllBleDevice()) {
            connect(device.getAddress());
        }
    }

    /** Closes one tag's connection on purpose. */
    public void disconnect(String address) {
        // Marked closing first, so a disconnect reported for it is not taken for a loss; the mark
        // stays until connect clears it.
        mClosing.add(address);
        BluetoothGatt gatt = mGatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // Leaving mConnected also ends the RSSI reads for this tag and makes any late disconnect
        // callback see a link that was not up.
        mConnected.remove(address);
    }

    /** Closes every connection on purpose. */
    public void close() {
        // Iterates a copy of the keys because disconnect removes entries from mGatts during the
        // loop.
        for (String address : new ArrayList<String>(mGatts.keySet())) {
            disconnect(address);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.add(address);
                broadcastUpdate("com.fb.ble.action.device_connected", address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // wasConnected separates a dropped link from a failed attempt; clearing the far
                // mark lets the tag alarm for distance again after it reconnects.
                boolean wasConnected = mConnected.remove(address);
                mFar.remove(address);
                broadcastUpdate("com.fb.ble.action.device_disconnected", address);
                // A loss needs all three: the link was up, it was not closed on purpose, and the
                // tag's antilost flag is on; it is sent as one broadcast with name and address and
                // two with the address only.
                if (wasConnected && !mClosing.contains(address)
                        && SQLiteDataController.getBleDeviceAntilost(address)) {
                    Intent intent = new Intent("com.fb.ble.action.device_lost");
                    intent.putExtra("device_name", SQLiteDataController.getBleDeviceName(address));
                    intent.putExtra("device_address", address);
                    sendBroadcast(intent);
                    broadcastUpdate("com.fb.ble.action.antiloss_waring", address);
                    broadcastUpdate("com.calm.ble.action_dev_add_lost", address);
                } else if (!wasConnected && status != BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate("com.calm.ble.action_restart_ble1", address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            broadcastUpdate("com.fb.ble.action.device_gatt_services_discovered", address);
            // Notifications need both the local flag and the written descriptor; a tag lacking the
            // service or characteristic gets neither but is still announced as discovered.
            BluetoothGattService service = gatt.getService(KEY_SERVICE);
            BluetoothGattCharacteristic key = service == null ? null
                    : service.getCharacteristic(KEY_CHARACTERISTIC);
            if (key != null) {
                gatt.setCharacteristicNotification(key, true);
                BluetoothGattDescriptor config = key.getDescriptor(CLIENT_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Only the first byte counts: 1 becomes the single-click broadcast and 2 the
            // find_waring one; empty payloads and other values are ignored.
            if (!KEY_CHARACTERISTIC.equals(characteristic.getUuid()) || value == null || value.length == 0) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            if (value[0] == 1) {
                broadcastUpdate("com.fb.ble.action.device_single_click", address);
            } else if (value[0] == 2) {
                broadcastUpdate("com.fb.ble.action.find_waring", address);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String address = gatt.getDevice().getAddress();
            // Readings for a tag no longer in mConnected, such as one closed while a read was
            // pending, are dropped.
            if (status != BluetoothGatt.GATT_SUCCESS || !mConnected.contains(address)) {
                return;
            }
            // Alarms once per far spell: mFar.add is true only for the first weak reading, and a
            // strong one clears the mark. At distance 15 the limit is -80 dBm, so -85 and then -90
            // ring once, -75 clears, and -82 rings again.
            if (isTooFar(rssi, mAlarmDis)) {
                if (mFar.add(address)) {
                    broadcastUpdate("com.fb.ble.action.antiloss_waring", address);
                }
            } else {
                mFar.remove(address);
            }
        }
    };

    /** The farther the alarm distance, the weaker a signal it allows: 10 to -70 dBm, 20 to -90. */
    static boolean isTooFar(int rssi, int alarmDis) {
        return rssi < -50 - 2 * alarmDis;
    }

    private void broadcastUpdate(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null) {
            intent.putExtra("device_address", address);
        }
        sendBroadcast(intent);
    }
}
