/*
 * Tests the device-count check that follows a tag's service discovery. through points the JVM's
 * plain-http proxy at a local server and then starts the app, so every request the app sends lands
 * on that server. The server is either CloudServer, which always refuses, or answering, which
 * sends one fixed body. Each test fakes the discovery broadcast and then waits up to about five
 * seconds for an alert dialog. tearDown must clear the proxy properties, because System properties
 * outlive each test.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import cloud.CloudServer;

/** The device-count check, against the cloud stand-in reached through Java's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    HttpServer server;
    MainActivity activity;

    /**
     * The proxy is set before Host.start, so even requests made while the activity is being
     * created go to s whatever host they name; only plain http follows these two properties.
     */
    void through(HttpServer s) {
        server = s;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        activity = Host.start().get();
    }

    @After
    public void tearDown() {
        // Stops at once (delay 0); through must have run first, or server is still null here.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static HttpServer answering(String reply) throws Exception {
        // Port 0 lets the system pick a free port, and the handler on "/" answers every path with
        // status 200 and the same body, whatever the request holds.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    void discovered(String address) {
        // The action and the device_address extra must match what the app's receiver listens for;
        // the idle that follows runs that receiver on the main looper.
        activity.sendBroadcast(new Intent("com.fb.ble.action.device_gatt_services_discovered")
                .putExtra("device_address", address));
        Host.idle();
    }

    static AlertDialog dialog() throws InterruptedException {
        // Up to 50 rounds 100 ms apart, about 5 s, because the reply arrives from a network call
        // off the main thread; idling each round lets a dialog posted back to the main looper
        // appear. If none shows, the result is null.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            Host.idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void newTagIsRefusedAndTheAppStaysClosed() throws Exception {
        through(CloudServer.start(0));
        discovered("AA:00:00:00:00:01");
        AlertDialog refusal = dialog();
        // CloudServer has seen one serial for this package, so its message reads "(1 devices)".
        assertTrue(message(refusal).contains("over the limit (1 devices)"));
        // The tag is stored as checked even though the usable flag is left at 0.
        assertTrue(SQLiteDataController.isBleDeviceIsUsableExist("AA:00:00:00:00:01"));
        assertEquals(0, SettingSp.getInstance(activity).getIsUsable());
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());

        // A second launch shows the same message with no new broadcast, and the device tab view is
        // never built.
        ActivityController<MainActivity> again = Host.start();
        assertEquals(message(refusal), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(again.get().findViewById(R.id.main_tab_device));
        again.saveInstanceState(new Bundle());
    }

    @Test
    public void checkedTagOrNoNetworkSendsNothing() throws Exception {
        through(CloudServer.start(0));
        // An already stored tag is skipped. With no active network the second tag is not sent
        // either, so no dialog appears, usable stays 1 and the new tag is not stored.
        SQLiteDataController.addBleDeviceIsUsable("AA:00:00:00:00:01", "com.fb.antiloss");
        discovered("AA:00:00:00:00:01");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        discovered("AA:00:00:00:00:02");
        assertNull(dialog());
        assertEquals(1, SettingSp.getInstance(activity).getIsUsable());
        assertFalse(SQLiteDataController.isBleDeviceIsUsableExist("AA:00:00:00:00:02"));
    }

    @Test
    public void unreadableReplyShowsTheHint() throws Exception {
        // A body that is not JSON must still bring up the dialog with the hint text.
        through(answering("<html>"));
        discovered("AA:00:00:00:00:01");
        assertTrue(message(dialog()).contains("没有在示例云注册"));
    }

    @Test
    public void replyWithoutResultStoresNothing() throws Exception {
        // result 0 with no data: no dialog appears and the tag is not stored.
        through(answering("{\"result\":0}"));
        discovered("AA:00:00:00:00:01");
        assertNull(dialog());
        assertFalse(SQLiteDataController.isBleDeviceIsUsableExist("AA:00:00:00:00:01"));
    }
}
