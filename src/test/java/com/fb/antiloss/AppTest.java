/*
 * Robolectric tests that drive the real screens. They cover the tabs of MainActivity and how the
 * last tab comes back after recreation, the anti-loss and ring-list screens for one stored tag,
 * and the WiperSwitch on the settings tab with the not-disturb dialog it opens. Each test starts
 * from Host, seeds tag data through SQLiteDataController where needed, then performs clicks or
 * touches. It checks both the views and the stored settings. Host.idle() runs pending main-looper
 * work after each step, so fragment transactions and posted callbacks have finished before the
 * assertions.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.AntilostActivity;
import com.fb.antiloss.ui.DeviceFragment;
import com.fb.antiloss.ui.IntroduceFragment;
import com.fb.antiloss.ui.LocationFragment;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.PhotoFragment;
import com.fb.antiloss.ui.RingListViewActivity;
import com.fb.antiloss.ui.SettingFragment;
import com.fb.antiloss.view.WiperSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the tabs, the tag's settings screens and the switch. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One fixed tag address, shared by the tests that store a device.
     */
    static final String ADDR = "00:11:22:33:44:55";

    /**
     * Returns whatever fragment sits in the main content container, so the tab checks look at the
     * committed transaction.
     */
    static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void startShowsTheDeviceTabAndTabsSwitchAndComeBack() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // The device tab is the first one shown, and by then the activity already holds its
        // service.
        assertTrue(shown(activity) instanceof DeviceFragment);
        assertNotNull(activity.getService());
        int[] tabs = {R.id.main_tab_photograph, R.id.main_tab_location, R.id.main_tab_introduce, R.id.main_tab_setting};
        Class<?>[] fragments = {PhotoFragment.class, LocationFragment.class, IntroduceFragment.class, SettingFragment.class};
        // Tabs and expected fragment classes are paired by index. Each click is followed by an
        // idle, so the fragment swap is committed before the class is compared.
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            Host.idle();
            assertEquals(fragments[i], shown(activity).getClass());
        }
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Rebuilding from the saved bundle must bring back the last tab shown, the settings one,
        // rather than the default device tab.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Host.idle();
        assertTrue(shown(again) instanceof SettingFragment);
    }

    @Test
    public void antilossScreenShowsAndSavesTheTagsSettings() {
        SQLiteDataController.addBleDevice(ADDR, "Keys");
        // Stores anti-loss off, light on and volume 3, and the screen must show exactly these
        // values when it opens.
        SQLiteDataController.updateBleDeviceAntilossLightAndVolume(ADDR, false, true, 3);
        Intent intent = new Intent().putExtra("device_address", ADDR);
        ActivityController<AntilostActivity> controller = Robolectric.buildActivity(AntilostActivity.class, intent).setup();
        AntilostActivity screen = controller.get();
        WiperSwitch antilost = (WiperSwitch) screen.findViewById(R.id.select_antilost_state);
        assertFalse(antilost.isChecked());
        assertTrue(((WiperSwitch) screen.findViewById(R.id.open_ligth_state)).isChecked());
        SeekBar volume = (SeekBar) screen.findViewById(R.id.adjust_volume_seekBar);
        assertEquals(3, volume.getProgress());
        antilost.setChecked(true);
        volume.setProgress(7);
        // Pausing writes the switch and the seek bar back to the database, so the stored values
        // are checked only after it.
        controller.pause();
        assertTrue(SQLiteDataController.getBleDeviceAntilost(ADDR));
        assertEquals(7, SQLiteDataController.getBleDeviceAntilossVolume(ADDR));
        // The far distance choice stores 20 and sends the distance-change broadcast, which is the
        // first intent recorded on the application.
        screen.findViewById(R.id.dis_far).performClick();
        assertEquals(20, SettingSp.getInstance(screen).getAlarmDis());
        assertEquals("con.calm.ble.action_alarm_dis_change",
                shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void ringListMarksStoresAndPlaysTheAntilossRing() throws Exception {
        SQLiteDataController.addBleDevice(ADDR, "Keys");
        // Ring 2 is stored as the anti-loss ring, and ring_type 0 opens the list for that ring.
        SQLiteDataController.updateBleDeviceAntilossRing(ADDR, 2);
        Intent intent = new Intent().putExtra("device_address", ADDR).putExtra("ring_type", 0);
        RingListViewActivity screen = Robolectric.buildActivity(RingListViewActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.ring_listView);
        // Only the stored ring's row shows the mark image; row 3 has none.
        assertNotNull(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.imageView)).getDrawable());
        assertNull(((ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.imageView)).getDrawable());
        // Clicking row 4 stores it as the anti-loss ring and leaves the find ring at 1. It also
        // plays ring4 on the shared pool, which BleTest.sound() reads.
        shadowOf(list).performItemClick(4);
        assertEquals(4, SQLiteDataController.getBleDeviceAntilossRing(ADDR));
        assertEquals(1, SQLiteDataController.getBleDeviceFindRing(ADDR));
        assertTrue(BleTest.sound().wasResourcePlayed(R.raw.ring4));
    }

    /**
     * Sends one touch at x, with y fixed at 5 and the down and event times equal.
     */
    static void touch(WiperSwitch s, int action, float x) {
        long now = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
    }

    @Test
    public void wiperSwitchTogglesSettlesAndTells() {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.main_tab_setting).performClick();
        Host.idle();
        WiperSwitch s = (WiperSwitch) activity.findViewById(R.id.switch_btn);
        // The switch has been laid out away from the left edge, so its width and positions are
        // real.
        assertTrue(s.getLeft() > 0);
        Boolean[] told = {null};
        s.setOnChangedListener((w, on) -> told[0] = on);
        // Setting the state in code does not call the listener; only touches do.
        s.setChecked(true);
        assertNull(told[0]);
        // A tap without movement flips the switch from on to off and reports false.
        touch(s, MotionEvent.ACTION_DOWN, 10);
        touch(s, MotionEvent.ACTION_UP, 10);
        assertFalse(s.isChecked());
        assertEquals(Boolean.FALSE, told[0]);
        int width = s.getWidth();
        touch(s, MotionEvent.ACTION_DOWN, 10);
        // Dragging to 80% of the width and lifting there turns it back on.
        touch(s, MotionEvent.ACTION_MOVE, width * 0.8f);
        touch(s, MotionEvent.ACTION_UP, width * 0.8f);
        assertTrue(s.isChecked());
        // A drag back to 60% that ends in a cancel keeps it on, and the listener's last report
        // stays true.
        touch(s, MotionEvent.ACTION_DOWN, width * 0.8f);
        touch(s, MotionEvent.ACTION_MOVE, width * 0.6f);
        touch(s, MotionEvent.ACTION_CANCEL, width * 0.6f);
        assertTrue(s.isChecked());
        assertEquals(Boolean.TRUE, told[0]);
    }

    @Test
    public void notDisturbIsStoredAndItsDialogSwitchesItOff() {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.main_tab_setting).performClick();
        Host.idle();
        WiperSwitch s = (WiperSwitch) activity.findViewById(R.id.switch_btn);
        // A tap turns not-disturb on, stores it at once and opens a dialog. The dialog's negative
        // button switches it off again, both in the view and in storage.
        touch(s, MotionEvent.ACTION_DOWN, 10);
        touch(s, MotionEvent.ACTION_UP, 10);
        assertTrue(SettingSp.getInstance(activity).getNotDisturb());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(s.isChecked());
        assertFalse(SettingSp.getInstance(activity).getNotDisturb());
    }
}
