package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the host creates the app from its manifest, and the app starts its services. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BeaconTransmitterApp);
        assertNotNull(BeaconTransmitterApp.getSecondBleService());
        assertEquals(app, Util.getContext());

        Util.startForeGroundService(app);
        Utils.startForeGroundService(app);

        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(BeaconTransmitterService.class.getName(), first.getComponent().getClassName());
        assertEquals(DetectDistanceService.class.getName(), second.getComponent().getClassName());
    }
}
