/*
 * Sends broadcasts to the receivers declared in the manifest and checks what follows: started
 * services, stop broadcasts, notifications by id and a preference flag. Each send idles the main
 * looper and then the ringing handler's looper, and setUp resets the singletons first, so each
 * test starts as a fresh process would.
 */
package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.honeywell.tools.beacontransmitter.UserInteraction.RingingHandler;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Boot, Bluetooth on/off and buzz command, each broadcast delivered to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private BluetoothAdapter adapter;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Ringing work runs on the RingingHandler's own looper, so it is idled after the main
        // looper has delivered the broadcast and posted to it.
        shadowOf(RingingHandler.get(app).getLooper()).idle();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each call removes one queued intent and returns null when none is left, so building the
        // list also empties the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    private String text(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Null when no notification with that id is showing, so tests can assert that one was
        // cancelled.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void bootWithBluetoothOffCannotStart() {
        Util.setSharedPreferencesValue(app, "Start Or Stop Service", true);
        shadowOf(adapter).setEnabled(false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the start preference on but Bluetooth off, the boot must start nothing and show the
        // cannot-start notice.
        assertTrue(startedServices().isEmpty());
        assertEquals(app.getString(R.string.service_cannot_start), text(FMDConstants.ServiceCannotStart));
    }

    private void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        // The state-changed intent carries no state extra here, so both the enabled flag and the
        // adapter state are set for the receiver to read.
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Test
    public void bluetoothOnStartsAndOffStopsTheTransmitter() {
        Util.setSharedPreferencesValue(app, "Start Or Stop Service", true);
        bluetooth(true);
        assertTrue(startedServices().contains(".BeaconTransmitterService"));
        assertEquals(app.getString(R.string.bt_on_notification_text), text(FMDConstants.BtOnNotifyId));

        bluetooth(false);
        boolean stopSent = false;
        // The stop request goes out as a broadcast, so every broadcast sent so far is scanned for
        // its action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            stopSent |= "com.honeywell.intent.action.stopservice.transmitter".equals(intent.getAction());
        }
        assertTrue(stopSent);
        assertEquals(app.getString(R.string.bt_off_notification_text), text(FMDConstants.BtOffNotifyId));

        // After a recovery the app itself turned Bluetooth on: no notification, the flag is cleared.
        notifications.cancelAll();
        Util.setSharedPreferencesValue(app, "not_show_notification_bluetooth_on", true);
        bluetooth(true);
        assertNull(text(FMDConstants.BtOnNotifyId));
        assertFalse(Util.getSharedPreferencesValue(app, "not_show_notification_bluetooth_on"));
    }

    private static Intent buzz(String json) {
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return new Intent("com.honeywell.tools.ssclient.action.EXT_COMMAND")
                .putExtra("com.honeywell.tools.ssclient.extra.KEY_PAYLOAD",
                        Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
    }

    private static String command(String volume) {
        // commandParameters is a JSON string inside JSON, hence the double escaping: command("1")
        // gives {"commandArgs":[{"commandParameters":"{\"beepVolume\":\"1\"}"}]}.
        return "{\"commandArgs\":[{\"commandParameters\":\"{\\\"beepVolume\\\":\\\"" + volume + "\\\"}\"}]}";
    }

    @Test
    public void buzzCommandRingsAndStops() {
        send(buzz(command("1")));
        assertNotNull(shadowOf(notifications).getNotification(111));
        // A payload that is not JSON must leave the ringing notification as it was.
        send(buzz("not json"));
        assertNotNull(shadowOf(notifications).getNotification(111));
        // Volume 0 must stop the ringing and remove notification 111.
        send(buzz(command("0")));
        assertNull(shadowOf(notifications).getNotification(111));

        // Tapping the notification stops the ringing, also when the transmitter never ran.
        send(buzz(command("1")));
        // setPackage limits the broadcast to this app's own receivers.
        send(new Intent("com.honeywell.stop.ringing").setPackage(app.getPackageName()));
        assertNull(shadowOf(notifications).getNotification(111));
    }
}
