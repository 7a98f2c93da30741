/*
 * Adapts the AltBeacon library's Logger interface onto Timber, so the library's log calls go
 * through the app's logging. Verbose, debug and info calls are dropped while mAltbeaconLogEnable
 * is false. Warnings and errors are always forwarded. Errors are also handed to the shared
 * BluetoothStackRecoveryHandler, which decides whether Bluetooth needs resetting. No method passes
 * the tag argument on to Timber.
 */
package com.honeywell.tools.beacontransmitter.BluetoothStackRecovery;

import org.altbeacon.beacon.logging.Logger;

import timber.log.Timber;

public class AltbeaconLogger implements Logger {
    /**
     * Gates v, d and i only, and starts false, so those levels stay silent unless it is changed.
     */
    private boolean mAltbeaconLogEnable = false;
    private BluetoothStackRecoveryHandler mBluetoothStackRecoveryHandler = BluetoothStackRecoveryHandler.get();

    public void v(String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.v(message, objects);
    }

    public void v(Throwable throwable, String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.v(throwable, message, objects);
    }

    public void d(String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.d(message, objects);
    }

    public void d(Throwable throwable, String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.d(throwable, message, objects);
    }

    public void i(String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.i(message, objects);
    }

    public void i(Throwable throwable, String tag, String message, Object... objects) {
        if(!mAltbeaconLogEnable) {
            return;
        }
        Timber.i(throwable, message, objects);
    }

    public void w(String tag, String message, Object... objects) {
        Timber.w(message, objects);
    }

    public void w(Throwable throwable, String tag, String message, Object... objects) {
        Timber.w(throwable, message, objects);
    }

    public void e(String tag, String message, Object... objects) {
        Timber.e(message, objects);
        // Passes the tag as the source component, because the recovery handler only reacts to
        // errors whose tag is CycledLeScannerForLollipop.
        mBluetoothStackRecoveryHandler.sendBluetoothErrorMessage(tag, message);
    }

    public void e(Throwable throwable, String tag, String message, Object... objects) {
        Timber.e(throwable, message, objects);
        mBluetoothStackRecoveryHandler.sendBluetoothErrorMessage(tag, message);
    }
}
