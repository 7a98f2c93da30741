/*
 * Drives DetectDistanceService as the app starts it and reads what the service announces through
 * broadcasts. setUp turns Bluetooth LE on, installs a distance model and sets a 60 s scan period;
 * start() takes the intent queued through Utils, builds the service from it and advances 61 s.
 * Ranging results are handed straight to the registered notifiers, and events() reads back the
 * name and value extras of broadcasts with one action, so each test steps through detection,
 * recurrence and clearing, a restart, Bluetooth and power changes, or sensor idle and motion.
 */
package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.honeywell.tools.beacontransmitter.Util.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Social distancing jobs through DetectDistanceService, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SocialDistancingTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = Device.withBluetoothLeOn(app);
        // The distance model AltBeacon's scanner installs before it ranges.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        Utils.setSharedPreferencesValue(app, "Scan Period", 60);
    }

    private ServiceController<DetectDistanceService> start() {
        Utils.startForeGroundService(app);
        // The intent Utils started is taken from the queue, so the service is built with the same
        // component and extras.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<DetectDistanceService> controller =
                Robolectric.buildService(DetectDistanceService.class, started).create().startCommand(0, 1);
        // Advancing 61 s lets work the service posts with a delay run before the test ranges
        // beacons.
        advance(61);
        return controller;
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Beacon beacon(String device, int rssi) {
        // The device name becomes id1 as the hex digits of each character, so "CT" gives "4354";
        // the detected events later report the name itself.
        StringBuilder hex = new StringBuilder();
        for (char c : device.toCharArray()) {
            hex.append(Integer.toHexString(c));
        }
        // An RSSI of -59 matches the tx power, while -95 is 36 dB weaker; the tests expect only
        // the first to count as near.
        return new Beacon.Builder().setId1("0x" + hex).setId2("2").setId3("8")
                .setManufacturer(0x0526).setTxPower(-59).setRssi(rssi).build();
    }

    private void range(Collection<Beacon> beacons) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            // Each registered notifier gets the beacons as one ranging cycle with a null region;
            // idling then runs any work it posts.
            notifier.didRangeBeaconsInRegion(beacons, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** CLOUD_EVENT_NAME and CLOUD_EVENT_VALUE of each broadcast sent so far with the given action. */
    private List<String> events(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                names.add(intent.getStringExtra("CLOUD_EVENT_NAME") + " " + intent.getStringExtra("CLOUD_EVENT_VALUE"));
            }
        }
        return names;
    }

    private static final String EVENT = "com.honeywell.tools.socialDistancing.proximity.event";
    private static final String DETECTED = "com.honeywell.tools.socialDistancing.proximity.detected";
    private static final String RECURRENCE = "com.honeywell.tools.socialDistancing.proximity.recurrence";
    private static final String CLEAR = "com.honeywell.tools.socialDistancing.proximity.clear";
    private static final String CLEAR_ALL = "com.honeywell.tools.socialDistancing.proximity.clearallevent";

    @Test
    public void proximityDetectedRecurringAndCleared() throws IOException {
        start();
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangingNotifiers().size());
        range(Arrays.asList(beacon("CT40AB0123456789", -59), beacon("CT45CD9876543210", -95)));
        List<String> detected = events(DETECTED);
        // Of the two beacons only the strong one is detected, and the event value is JSON text
        // naming it.
        assertEquals(1, detected.size());
        assertTrue(detected.get(0), detected.get(0).startsWith("Proximity Detected {"));
        assertTrue(detected.get(0), detected.get(0).contains("\"Value\":\"CT40AB0123456789\""));
        assertTrue(detected.get(0).contains("\"eventname\":\"Proximity Detected\""));

        // 31 s later, the same device seen again is reported once as a recurrence with occurrence
        // 1.
        advance(31);
        range(Collections.singletonList(beacon("CT40AB0123456789", -60)));
        List<String> recurrence = events(RECURRENCE);
        assertEquals(1, recurrence.size());
        assertTrue(recurrence.get(0), recurrence.get(0).contains("\"occurrence\":\"1\""));

        // 61 empty cycles must clear the device once and then raise one clear-all event.
        for (int i = 0; i < 61; i++) {
            range(Collections.emptyList());
        }
        assertEquals(1, events(CLEAR).size());
        // The prefix removed is the event name and its space, which leaves the JSON value to
        // parse.
        JsonObject clear = new Gson().getAdapter(JsonObject.class)
                .fromJson(events(CLEAR).get(0).substring("Proximity Clear ".length()));
        assertEquals("CT40AB0123456789", clear.get("Value").getAsString());
        assertEquals(1, events(CLEAR_ALL).size());
        assertTrue(events(CLEAR_ALL).get(0).startsWith("\"Clear All Proximity\""));
    }

    @Test
    public void detectedListIsKeptAcrossARestart() {
        ServiceController<DetectDistanceService> first = start();
        range(Collections.singletonList(beacon("CT40AB0123456789", -59)));
        // Destroying the first service must keep the device in the shared detected list.
        first.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Stopped again before its scanning starts, a service leaves the list and starts nothing.
        int events = events(EVENT).size();
        // A second instance destroyed right after create, followed by 61 s of waiting, must add no
        // event.
        Robolectric.buildService(DetectDistanceService.class).create().destroy();
        advance(61);
        assertEquals(events, events(EVENT).size());

        start();
        // The static list still holds the device after the restart, and a restarted event is sent.
        assertTrue(DetectDistanceService.mDetectedDeviceList.containsKey("CT40AB0123456789"));
        assertTrue(events(EVENT).toString(), events(EVENT).toString().contains("Proximity Monitoring Restarted"));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        send(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Test
    public void bluetoothOffAndOnPauseAndResume() {
        ServiceController<DetectDistanceService> controller = start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        bluetooth(false);
        // The expected texts are matched inside the list of events, so their spacing must equal
        // the service's.
        assertTrue(events(EVENT).toString().contains("Proximity  Monitoring Paused"));
        assertEquals(app.getString(R.string.bt_off_notification_title_SD), shadowOf(notifications)
                .getNotification(FMDConstants.BtOffNotifyIdSD).extras.getString(Notification.EXTRA_TITLE));
        bluetooth(true);
        assertTrue(events(EVENT).toString().contains("Proximity Monitoring Resumed"));
        // The same notification id carries both the off title and the on title.
        assertEquals(app.getString(R.string.bt_ON_notification_title_SD), shadowOf(notifications)
                .getNotification(FMDConstants.BtOffNotifyIdSD).extras.getString(Notification.EXTRA_TITLE));
        // Bluetooth on restarts the service through its own stop broadcast and the FMD flag.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(Utils.isServiceHasToBeRestartedFromFMD());
    }

    @Test
    public void powerAndStopGiveTheirEvents() {
        ServiceController<DetectDistanceService> controller = start();
        // Power connected stops monitoring and power disconnected starts it again; each is checked
        // on the latest event.
        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(events(EVENT).get(events(EVENT).size() - 1).startsWith("Proximity Monitoring Stopped"));
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(events(EVENT).get(events(EVENT).size() - 1).startsWith("Proximity Monitoring Started"));

        // The stop action, limited to the app's package, must make the service stop itself after
        // its stopped event.
        send("com.honeywell.intent.action.stopservice.socialdistancing");
        assertTrue(events(EVENT).get(events(EVENT).size() - 1).startsWith("Proximity Monitoring Stopped"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void steadyGravityMeansIdleAndMotionMeansMotion() {
        // The default locale writes decimals with a comma, and it is set before the service
        // starts.
        Locale.setDefault(Locale.GERMANY);
        Utils.setSharedPreferencesValue(app, "Device Idle Feature", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The second sensor is made from its raw type number and marked wake-up, and it is the one
        // that sends the motion event.
        Sensor motion = ShadowSensor.newInstance(33171007);
        shadowOf(motion).setWakeUpFlag(true);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(motion);
        start();

        // Five identical gravity readings, almost all on the z axis, describe a device lying
        // still.
        for (int i = 0; i < 5; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(gravity, new float[]{0.1f, 0.2f, 9.8f}).build(), gravity);
        }
        // After 120 s of that stillness, exactly one idle broadcast is expected.
        advance(120);
        assertEquals(1, events("com.honeywell.intent.action.devicestate.idle").size());

        // A single motion reading must give exactly one motion broadcast.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(motion, new float[]{2f}).build(), motion);
        assertEquals(1, events("com.honeywell.intent.action.devicestate.motion").size());
    }
}
