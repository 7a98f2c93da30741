/*
 * Runs the start path end to end under Robolectric: the application object built from the
 * manifest, the results of its onCreate, then a boot broadcast with both service preferences on.
 * The test reads the two start notifications, takes the two started-service intents in order,
 * creates each service by hand and advances the main looper before it checks advertising and
 * ranging.
 */
package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.honeywell.tools.beacontransmitter.BluetoothStackRecovery.AltbeaconLogger;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.logging.LogManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import timber.log.Timber;

/**
 * The app's start: the host creates the app from its manifest and, with both services turned on
 * and Bluetooth LE on, the boot broadcast starts the transmitter and the social distancing service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootStartsBothServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class before the test, so onCreate has
        // already run and its effects can be read directly.
        assertTrue(app instanceof BeaconTransmitterApp);
        assertNotNull(BeaconTransmitterApp.getSecondBleService());
        assertEquals(app, Util.getContext());
        assertEquals(app, Utils.getContext());
        assertTrue(LogManager.getLogger() instanceof AltbeaconLogger);
        assertTrue(Timber.treeCount() > 0);

        BluetoothAdapter adapter = Device.withBluetoothLeOn(app);
        Util.setSharedPreferencesValue(app, "Start Or Stop Service", true);
        Utils.setSharedPreferencesValue(app, "Start Or Stop Social Distancing Service", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receiver; the assertions below
        // expect it to post both notifications and start both services.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification started = shadowOf(notifications).getNotification(FMDConstants.ServiceStart);
        Notification startedSd = shadowOf(notifications).getNotification(FMDConstants.ServiceStartSD);
        assertEquals(app.getString(R.string.service_started), started.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.service_started_sd), startedSd.extras.getString(Notification.EXTRA_TEXT));

        // Started-service intents come back in the order they were started: the transmitter first,
        // then the social distancing service.
        Intent transmitter = shadowOf(app).getNextStartedService();
        Intent socialDistancing = shadowOf(app).getNextStartedService();
        assertEquals(BeaconTransmitterService.class.getName(), transmitter.getComponent().getClassName());
        assertEquals(DetectDistanceService.class.getName(), socialDistancing.getComponent().getClassName());
        // Robolectric only records the start requests, so each service is created and given one
        // start command by hand.
        Robolectric.buildService(BeaconTransmitterService.class, transmitter).create().startCommand(0, 1);
        Robolectric.buildService(DetectDistanceService.class, socialDistancing).create().startCommand(0, 1);
        // 61 s of main-looper time lets delayed work run before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // Exactly one advertisement request and one ranged region are expected; a second start of
        // either service would raise these counts.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangedRegions().size());
    }
}
