/*
 * Starts background services after the device boots, according to saved user preferences. Two
 * independent checks run on BOOT_COMPLETED. The beacon transmitter service starts only if its
 * preference is set, it is not already running and Bluetooth is enabled; when Bluetooth is off, a
 * "cannot start" notification is shown instead. The social distancing service starts if its own
 * preference is set and it is not already running, with no Bluetooth check.
 */
package com.honeywell.tools.beacontransmitter.StartUpReceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {


    BluetoothAdapter bluetoothAdapter;
    private final String TAG = BootCompleteBroadcastReceiver.class.getSimpleName();

    public BootCompleteBroadcastReceiver() {
        // The default adapter is fetched once per receiver instance. onReceive reads its enabled
        // state on every broadcast, before the action is checked.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean isBluetoothEnabled = bluetoothAdapter.isEnabled();

        // The test uses contains rather than equals, so any action string that includes the boot
        // action text also matches.
        if (action != null && action.contains("android.intent.action.BOOT_COMPLETED")) {
            Log.i(TAG, "onReceive: android.intent.action.BOOT_COMPLETED");
            if (Util.getSharedPreferencesValue(context, "Start Or Stop Service")
                    && Util.isServiceNotStarted(Util.getContext(), BeaconTransmitterService.class.getName())) {

                // Existing notifications are cleared before the new started or cannot-start
                // notification is posted.
                Util.dismissNotifications();

                if (isBluetoothEnabled) {
                    Log.d(TAG, "onReceive: Start service is true");
                    Util.startForeGroundService(context);
                    Util.showNotification(context.getString(R.string.service_name), context.getString(R.string.service_started), FMDConstants.ServiceStart);
                } else {
                    Util.showNotification(context.getString(R.string.service_name), context.getString(R.string.service_cannot_start), FMDConstants.ServiceCannotStart);
                }
            }
            if (Utils.getSharedPreferencesValue(context, "Start Or Stop Social Distancing Service")
                    && Utils.isServiceNotStarted(Utils.getContext(), DetectDistanceService.class.getName())) {
                Log.d(TAG, "onReceive: Start service is true");
                // The "current instance sd" preference is reset to 0 before the social distancing
                // service is started.
                Utils.setSharedPreferencesValue(Utils.getContext(), "current instance sd", 0);
                Utils.startForeGroundService(context);
                Utils.showNotification(context.getString(R.string.service_name_sd), context.getString(R.string.service_started_sd), FMDConstants.ServiceStartSD);
            }
        }
    }
}
