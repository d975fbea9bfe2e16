/*
 * Walks the settings screens and the photo and about tabs. setUp starts the app. row switches to
 * the settings tab, clicks a row and then builds the activity named in the recorded intent,
 * because Robolectric does not launch it. The password test drives PasswordSettingActivity
 * directly with pwdState 0, 1 or 2, and then checks SettingSp and the label AppPwdActivity shows
 * after a pause and resume.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.AppPwdActivity;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.MapGoogleFragment;
import com.fb.antiloss.ui.MapSelectActivity;
import com.fb.antiloss.ui.PasswordSettingActivity;
import com.fb.antiloss.ui.RingListViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings rows' screens and the photo and about tabs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Host.start().get();
    }

    void tab(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Taps a settings row and starts the screen it asks for. */
    Activity row(int id) throws Exception {
        tab(R.id.main_tab_setting);
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The intent needs an explicit component; its class name is loaded by reflection and must
        // name an Activity subclass.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    SettingSp sp() {
        return SettingSp.getInstance(activity);
    }

    void password(int state, String old, String pwd, String again) {
        // As used below, state 0 opens a password, 2 changes it and 1 closes it; for 2 and 1 old
        // must equal the stored password.
        Intent intent = new Intent(activity, PasswordSettingActivity.class).putExtra("pwdState", state);
        Activity screen = Robolectric.buildActivity(PasswordSettingActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.old_pwd_et)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pwd_et)).setText(pwd);
        ((EditText) screen.findViewById(R.id.confirm_pwd_et)).setText(again);
        screen.findViewById(R.id.pwd_ok_btn).performClick();
    }

    static String label(Activity pwd) {
        return ((TextView) pwd.findViewById(R.id.open_pwd_tv)).getText().toString();
    }

    @Test
    public void passwordIsOpenedChangedAndClosed() throws Exception {
        assertTrue(row(R.id.layout2) instanceof AppPwdActivity);
        // Built once here; its label is checked only after a later pause and resume, so what it
        // shows reflects the settings at that point.
        ActivityController<AppPwdActivity> pwd = Robolectric.buildActivity(AppPwdActivity.class).setup();
        // The confirmation differs, so a toast is shown and the state stays 0.
        password(0, "", "1234", "1235");
        assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sp().getPasswordState());
        password(0, "", "1234", "1234");
        assertEquals(1, sp().getPasswordState());
        assertEquals("Close password", label(pwd.pause().resume().get()));
        // The old password 1234 is right, so 5678 replaces it. Closing with 1234 then fails,
        // because the stored password is now 5678.
        password(2, "1234", "5678", "5678");
        assertEquals("5678", sp().getPassword());
        password(1, "1234", "", "");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        password(1, "5678", "", "");
        assertEquals(0, sp().getPasswordState());
        // Closing resets the state to 0 and empties the stored password.
        assertEquals("", sp().getPassword());
        assertEquals("Open password", label(pwd.pause().resume().get()));
    }

    @Test
    public void mapChoiceIsStoredAndTheLocationTabFollows() throws Exception {
        MapSelectActivity map = (MapSelectActivity) row(R.id.layout3);
        // Tapping Google stores map choice 2 and finishes the screen.
        map.findViewById(R.id.map_google_tv).performClick();
        assertTrue(map.isFinishing());
        assertEquals(2, sp().getMapSelect());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // With choice 2 and the package installed, the location tab holds MapGoogleFragment.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        tab(R.id.main_tab_location);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof MapGoogleFragment);
    }

    @Test
    public void doubleClickScreenChoosesTheFindRing() throws Exception {
        SQLiteDataController.addBleDevice("00:11:22:33:44:55", "Keys");
        Activity screen = row(R.id.layout4);
        // Item 0 is the only stored device; clicking it starts the ring list with ring_type 1.
        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(0);
        Intent ring = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, ring.getIntExtra("ring_type", 0));
        Activity list = Robolectric.buildActivity(RingListViewActivity.class, ring).setup().get();
        // Picking position 5 sets the find ring to 5 and leaves the anti-loss ring at 0, so
        // ring_type 1 selects the find ring.
        shadowOf((ListView) list.findViewById(R.id.ring_listView)).performItemClick(5);
        assertEquals(5, SQLiteDataController.getBleDeviceFindRing("00:11:22:33:44:55"));
        assertEquals(0, SQLiteDataController.getBleDeviceAntilossRing("00:11:22:33:44:55"));
    }

    @Test
    public void aboutTabShowsTheVersion() {
        tab(R.id.main_tab_introduce);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version_tv)).getText().toString());
    }

    @Test
    public void tagClickOnThePhotoTabWritesAJpeg() {
        tab(R.id.main_tab_photograph);
        // On the photo tab a click broadcast saves exactly one .jpg in the app's external pictures
        // folder, and its file name appears in the toast.
        activity.sendBroadcast(new Intent("com.fb.ble.action.device_single_click").putExtra("device_address", "00:11:22:33:44:55"));
        Host.idle();
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        assertEquals("Photo saved: " + photos[0].getName(), ShadowToast.getTextOfLatestToast());
    }
}
