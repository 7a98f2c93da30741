package com.honeywell.tools.beacontransmitter;

import com.honeywell.tools.beacontransmitter.BluetoothStackRecovery.BluetoothStackRecoveryHandler;
import com.honeywell.tools.beacontransmitter.UserInteraction.RingingHandler;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDUpdater;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's static fields from one test to the next, while on a device each
 * start is a new process: this clears the singletons that hold the previous test's context.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(RingingHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BeaconTransmitterService.class, "mNotificationManager", null);
        ReflectionHelpers.setStaticField(FMDUpdater.class, "context", RuntimeEnvironment.getApplication());
        Object recovery = ReflectionHelpers.getStaticField(BluetoothStackRecoveryHandler.class, "mInstance");
        if (recovery != null) {
            ReflectionHelpers.setField(recovery, "mErrorCounts", 0);
            ReflectionHelpers.setField(recovery, "mLastRecoverTime", 0L);
        }
    }
}
