/*
 * Prepares process-wide state once, when Android creates the application: a debug Timber tree, the
 * application context for both utility classes, AltBeacon's logger, a self-grant of runtime
 * permissions and a single SecondBleService that other code reads through the static getter. That
 * getter returns null until onCreate has run.
 */
package com.honeywell.tools.beacontransmitter;

import android.app.Application;

import com.honeywell.tools.beacontransmitter.BluetoothStackRecovery.AltbeaconLogger;
import com.honeywell.tools.beacontransmitter.RuntimePermission.GrantRuntimePermissions;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDRMLWriter;

import org.altbeacon.beacon.logging.LogManager;

import secondble.SecondBleService;
import timber.log.Timber;

public class BeaconTransmitterApp extends Application {

    private static SecondBleService mSecondBleService;

    public static SecondBleService getSecondBleService() {
        return mSecondBleService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        Util.setContext(getApplicationContext());
        Utils.setContext(getApplicationContext());
        LogManager.setLogger(new AltbeaconLogger());
        GrantRuntimePermissions.grantMyRuntimePermissions(this, getPackageName());
        mSecondBleService = new SecondBleService();

        // The FMD defaults file is rewritten on every start, but only while RML_GENERATE_FILE is
        // set; the writer is not kept.
        if (FMDConstants.RML_GENERATE_FILE) {
            new FMDRMLWriter(this).writeFMDFile(FMDConstants.FMD_RML_PATH);
        }
    }
}
