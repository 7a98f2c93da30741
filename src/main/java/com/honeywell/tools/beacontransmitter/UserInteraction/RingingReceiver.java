/*
 * Handles the stop-ringing broadcast. It stops the shared RingingHandler, notifies registered
 * devices and cancels the service notification.
 */
package com.honeywell.tools.beacontransmitter.UserInteraction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;

public class RingingReceiver extends BroadcastReceiver {

    /**
     * toString yields "class " plus the fully qualified name, unlike the simple names used as tags
     * elsewhere.
     */
    private final String TAG = RingingReceiver.class.toString();

    public RingingReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The test uses contains, so any action string that includes the stop text matches.
        if(action != null && action.contains("com.honeywell.stop.ringing")) {
            Log.d(TAG, "RingingReceiver got stop intent ");

            RingingHandler.get(context.getApplicationContext()).stopRinging();
            BeaconTransmitterService.notifyRegisteredDevices();
            BeaconTransmitterService.cancelNotification();
        }
    }
}
