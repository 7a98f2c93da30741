package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.honeywell.tools.beacontransmitter.BluetoothStackRecovery.AltbeaconLogger;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.logging.LogManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start: the host creates the app from its manifest, and the app starts its transmitter
 * and its social distancing service on a device with Bluetooth LE turned on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BeaconTransmitterApp);
        assertNotNull(BeaconTransmitterApp.getSecondBleService());
        assertEquals(app, Util.getContext());
        assertEquals(app, Utils.getContext());
        assertTrue(LogManager.getLogger() instanceof AltbeaconLogger);

        BluetoothAdapter adapter = Device.withBluetoothLeOn(app);

        Util.startForeGroundService(app);
        Utils.startForeGroundService(app);
        Robolectric.buildService(BeaconTransmitterService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Robolectric.buildService(DetectDistanceService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangedRegions().size());
    }
}
