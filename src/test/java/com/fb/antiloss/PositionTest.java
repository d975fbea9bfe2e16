/*
 * Tests that a tag's single click, or its loss, stores a location record with the phone's position
 * and street. setUp gives LocationManager a GPS fix at 31.2, 121.5 and makes AsyncTasks run at
 * once on the calling thread. It then starts the app and stores ADDR under the name Keys, and
 * StreetGeocoder supplies the street. Without setMapSelect(2) the Baidu path is taken. Choice 2
 * needs the com.google.android.gms package installed, because GooglePlayServicesUtil looks for it.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.LocationRecord;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.RecordViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Positions recorded on a tag's click or loss, by the Baidu or the Google stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionTest.StreetGeocoder.class)
public class PositionTest {
    static final String ADDR = "00:11:22:33:44:55";
    MainActivity activity;

    /** The phone's Geocoder, answering one street for every position. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Harbour Street");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        Context context = Host.context();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Runnable::run executes each AsyncTask's work synchronously, so a record is written
        // before send's idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Host.start().get();
        SQLiteDataController.addBleDevice(ADDR, "Keys");
    }

    void send(String action) {
        // Both extras go with every action, including disconnected and lost.
        activity.sendBroadcast(new Intent(action).putExtra("device_address", ADDR).putExtra("device_name", "Keys"));
        Host.idle();
    }

    void googleInstalled() {
        // Choice 2 plus an installed com.google.android.gms package makes GooglePlayServicesUtil
        // return SUCCESS, so the Google client connects.
        SettingSp.getInstance(activity).setMapSelect(2);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    static void assertRecorded(boolean lost) {
        // Only the first record returned is checked. Longitude is not compared, and latitude is
        // compared to within 1e-9.
        LocationRecord r = SQLiteDataController.getAllLocationRecord().get(0);
        assertEquals("Keys", r.deviceName);
        assertEquals(ADDR, r.deviceAddress);
        assertEquals("1 Harbour Street", r.address);
        assertEquals(31.2, r.latitude, 1e-9);
        assertEquals(lost, r.lost);
    }

    @Test
    public void clickRecordsThePositionByBaidu() {
        send("com.fb.ble.action.device_single_click");
        assertRecorded(false);
        assertEquals("Position recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clickRecordsThePositionByGoogle() {
        googleInstalled();
        send("com.fb.ble.action.device_single_click");
        assertRecorded(false);
        assertEquals("Position recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostTagIsRecordedAsLost() {
        // Loss is sent after a disconnect, and the resulting record must carry lost = true.
        send("com.fb.ble.action.device_disconnected");
        send("com.fb.ble.action.device_lost");
        assertRecorded(true);
    }

    @Test
    public void googleWithoutPlayServicesRecordsNothing() {
        // Choice 2 without the package: the client's connection fails, a toast is shown and no
        // record is stored.
        SettingSp.getInstance(activity).setMapSelect(2);
        send("com.fb.ble.action.device_single_click");
        assertEquals("Google Play services are not available", ShadowToast.getTextOfLatestToast());
        assertTrue(SQLiteDataController.getAllLocationRecord().isEmpty());
    }

    static String firstRow(ListView list) {
        // The row's text is whatever the adapter's item gives from toString.
        return list.getAdapter().getItem(0).toString();
    }

    @Test
    public void locationTabAndHistoryShowTheRecords() {
        send("com.fb.ble.action.device_single_click");
        activity.findViewById(R.id.main_tab_location).performClick();
        Host.idle();
        // The row joins name, address in brackets and the event word, then the street after a
        // newline.
        assertTrue(firstRow((ListView) activity.findViewById(R.id.listView)).contains("Keys (" + ADDR + ") Clicked\n1 Harbour Street"));
        activity.findViewById(R.id.main_tab_setting).performClick();
        Host.idle();
        activity.findViewById(R.id.layout5).performClick();
        // Robolectric only records the intent from the layout5 click, so the history screen is
        // built by hand from that intent.
        Intent history = shadowOf(activity).getNextStartedActivity();
        RecordViewActivity records = Robolectric.buildActivity(RecordViewActivity.class, history).setup().get();
        assertTrue(firstRow((ListView) records.findViewById(R.id.listView)).contains("1 Harbour Street"));
    }
}
