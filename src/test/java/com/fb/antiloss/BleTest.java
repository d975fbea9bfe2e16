/*
 * Robolectric tests that follow one tag through scan, connection, button presses, loss, removal
 * and Bluetooth restarts, using MainActivity, the real BleService and the device list. setUp
 * starts the app, names the shadow device, marks its address as usable, and builds the key service
 * with its descriptor. connect() later offers that service to the GATT so discovery can find it.
 * The helpers wrap shadow calls: seen() delivers one scan result, press() pushes a one-byte value
 * as a characteristic change, and idleFor() advances the main looper clock so the timed loops run.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.DeviceFragment;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.util.SoundPoolManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The tag's life through MainActivity, the real BleService and the device tab. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * These fields are rebuilt for every test by setUp.
     */
    MainActivity activity;
    BluetoothDevice device;
    BluetoothGattCharacteristic key;

    @Before
    public void setUp() {
        activity = Host.start().get();
        device = Host.adapter().getRemoteDevice(ADDR);
        shadowOf(device).setName("Keys");
        // Checked with the device-count server already: nothing goes out.
        SQLiteDataController.addBleDeviceIsUsable(ADDR, "com.fb.antiloss");
        BluetoothGattService service = new BluetoothGattService(BleService.KEY_SERVICE, 0);
        // Built from BleService's own UUID constants, so it matches the service and characteristic
        // the app looks for.
        key = new BluetoothGattCharacteristic(BleService.KEY_CHARACTERISTIC, 16, 1);
        key.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG, 16));
        service.addCharacteristic(key);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.device_listView);
    }

    String rowState() {
        // Builds row 0 fresh from the adapter, so the state text reflects the latest data rather
        // than an old view.
        return ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.device_state)).getText().toString();
    }

    void seen() {
        // Calls the single registered scan callback directly, with RSSI -60 and an empty scan
        // record, then idles so the list refreshes.
        shadowOf(Host.adapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        Host.idle();
    }

    List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    BluetoothGatt connect() {
        seen();
        shadowOf(list()).performItemClick(0);
        assertEquals("Connecting…", rowState());
        // The newest GATT is the one this click opened; GATTs from earlier connections stay in the
        // list.
        BluetoothGatt gatt = gatts().get(gatts().size() - 1);
        // Offered before the connection is reported, so that discovery after connect can find it.
        shadowOf(gatt).addDiscoverableService(key.getService());
        shadowOf(gatt).notifyConnection(ADDR);
        Host.idle();
        return gatt;
    }

    void press(BluetoothGatt gatt, int value) {
        key.setValue(new byte[]{(byte) value});
        // Calls the app's own GATT callback as if the tag had sent a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
        Host.idle();
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static ShadowSoundPool sound() throws Exception {
        // Reads the private pool by reflection. It is the same instance the app plays on, because
        // getInstance keeps one per application context.
        Field pool = SoundPoolManager.class.getDeclaredField("mPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundPoolManager.getInstance(Host.context())));
    }

    @Test
    public void scannedTagIsStoredAndListed() {
        // A single scan stores the tag's name and lists it as disconnected.
        seen();
        assertEquals("Keys", SQLiteDataController.getBleDeviceName(ADDR));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Disconnected", rowState());
    }

    @Test
    public void tagConnectsAndItsButtonRingsAndStops() throws Exception {
        BluetoothGatt gatt = connect();
        assertEquals("Connected", rowState());
        // On connect the app writes a value to the tag whose first byte is 1.
        assertTrue(shadowOf(gatt).getLatestWrittenBytes()[0] == 1);
        // Value 2 sets the alarm mark and plays ring1; value 1 clears the mark.
        press(gatt, 2);
        assertEquals(Boolean.TRUE, DeviceFragment.isMapWaring.get(ADDR));
        assertTrue(sound().wasResourcePlayed(R.raw.ring1));
        press(gatt, 1);
        assertNull(DeviceFragment.isMapWaring.get(ADDR));
    }

    @Test
    public void lostTagRingsAndIsReconnectedByTheLoops() throws Exception {
        BluetoothGatt gatt = connect();
        // A disconnect after a connection counts as a loss: ring0 plays and the alarm mark stays
        // set until the row's stop button is pressed.
        shadowOf(gatt).notifyDisconnection(ADDR);
        Host.idle();
        assertEquals("Disconnected", rowState());
        assertTrue(sound().wasResourcePlayed(R.raw.ring0));
        assertEquals(Boolean.TRUE, DeviceFragment.isMapWaring.get(ADDR));
        list().getAdapter().getView(0, null, list()).findViewById(R.id.waring_stop_btn).performClick();
        Host.idle();
        assertNull(DeviceFragment.isMapWaring.get(ADDR));
        // After five seconds the tag is scanned again, and a second address is reported lost and
        // then found.
        idleFor(5);
        seen();
        String other = "AA:00:00:00:00:02";
        activity.sendBroadcast(new Intent("com.calm.ble.action_dev_add_lost").putExtra("device_address", other));
        activity.sendBroadcast(new Intent("com.fb.ble.action.device_timing_found").putExtra("device_address", other));
        // Thirty seconds of loops open a second GATT for the first tag and show it as connecting,
        // while the second address has no GATT yet.
        idleFor(30);
        assertEquals(2, gatts().size());
        assertEquals("Connecting…", rowState());
        // The next lost tag follows three seconds later, while the screen stays live.
        assertEquals(0, shadowOf(Host.adapter().getRemoteDevice(other)).getBluetoothGatts().size());
        idleFor(3);
        assertEquals(1, shadowOf(Host.adapter().getRemoteDevice(other)).getBluetoothGatts().size());
    }

    @Test
    public void restartControlRestartsBluetoothAndReconnectsTheTags() {
        BluetoothGatt gatt = connect();
        // Restarting closes the open GATT and turns the adapter off behind a progress dialog. The
        // adapter is on again after two seconds, the dialog closes two seconds later, and by then
        // a second GATT has been opened.
        activity.findViewById(R.id.restart_ble_btn).performClick();
        Host.idle();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(Host.adapter().isEnabled());
        idleFor(2);
        assertTrue(Host.adapter().isEnabled());
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        idleFor(2);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(2, gatts().size());
    }

    @Test
    public void failedAttemptRestartsBluetoothSilently() {
        seen();
        shadowOf(list()).performItemClick(0);
        // A connection change with status 133 turns the adapter off without setting the alarm
        // mark, and the adapter is on again three seconds later.
        shadowOf(device).simulateGattConnectionChange(133, 0);
        Host.idle();
        assertFalse(Host.adapter().isEnabled());
        assertNull(DeviceFragment.isMapWaring.get(ADDR));
        idleFor(3);
        assertTrue(Host.adapter().isEnabled());
    }

    @Test
    public void removedTagIsNotReconnected() {
        BluetoothGatt gatt = connect();
        shadowOf(gatt).notifyDisconnection(ADDR);
        Host.idle();
        // A long click on the row deletes the stored tag. After that, a new scan and thirty
        // seconds of loops open no further GATT.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        Host.idle();
        assertNull(SQLiteDataController.getBleDevice(ADDR));
        idleFor(5);
        seen();
        idleFor(30);
        assertEquals(1, gatts().size());
    }

    @Test
    public void weakSignalRingsUnlessNotDisturb() throws Exception {
        BluetoothGatt gatt = connect();
        // With not-disturb on, a weak RSSI over three seconds sets the alarm mark but plays no
        // ring.
        SettingSp.getInstance(activity).setNotDisturb(true);
        shadowOf(gatt).setRssi(-95);
        idleFor(3);
        assertEquals(Boolean.TRUE, DeviceFragment.isMapWaring.get(ADDR));
        assertFalse(sound().wasResourcePlayed(R.raw.ring0));
        SettingSp.getInstance(activity).setNotDisturb(false);
        // With not-disturb off, a good reading followed by a weak one plays ring0.
        shadowOf(gatt).setRssi(-60);
        idleFor(3);
        shadowOf(gatt).setRssi(-95);
        idleFor(3);
        assertTrue(sound().wasResourcePlayed(R.raw.ring0));
    }
}
