/*
 * Reacts to Bluetooth adapter state-change broadcasts. When the adapter turns on, the "Start Or
 * Stop Service" preference is set and the transmitter service is not running, it clears
 * notifications, may post a Bluetooth-on notice and starts the foreground service. When the
 * adapter turns off and the same preference is set, it stops all services and posts a
 * Bluetooth-off notice, unless a preference suppresses that. The static adapter and notification
 * manager fields are reassigned at the start of every broadcast.
 */
package com.honeywell.tools.beacontransmitter.Receiver;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

public class BluetoothOnOffReceiver extends BroadcastReceiver {

    /**
     * Static and refreshed on each broadcast; the state is read from this adapter at receive time,
     * not from the intent's extras.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private static NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Transitional states such as turning on or turning off match neither branch, so those
            // broadcasts do nothing.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                boolean shouldServiceBeStarted = Util.getSharedPreferencesValue(context, "Start Or Stop Service");
                if(shouldServiceBeStarted && Util.isServiceNotStarted(context, BeaconTransmitterService.class.getName())) {
                    Log.d("BlutoothOnOffReceiver", "onReceive: service is not started");
                    Util.dismissNotifications();
                    // The suppress flag works once: when it is set, the notice is skipped and the
                    // flag is reset to false, so the next Bluetooth-on posts it again.
                    if (!Util.getSharedPreferencesValue(context, "not_show_notification_bluetooth_on")) {
                        String title = context.getString(R.string.bt_ON_notification_title_Transmitter);
                        String textMsg = context.getString(R.string.bt_on_notification_text);
                        Util.showNotification(title, textMsg, FMDConstants.BtOnNotifyId);
                    }else{
                        Util.setSharedPreferencesValue(context,"not_show_notification_bluetooth_on",false);
                    }
                    // Runs whether or not the notice was shown.
                    Util.startForeGroundService(context);
                }
            } else if ((bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)) {
                Log.d("BlutoothOnOffReceiver", "onReceive: STATE_OFF");
                // The adapter is asked again here; with the state just read as off this is
                // normally false, so the test mostly rests on the preference.
                boolean bluetoothStatus = bluetoothAdapter.isEnabled();//getting bluetooth status if enabled
                boolean shouldServiceBeStarted = Util.getSharedPreferencesValue(context, "Start Or Stop Service");
                if (shouldServiceBeStarted && !bluetoothStatus) {
                    // True means suppress: services are stopped and notices posted only when this
                    // preference is false, and unlike the on case the flag is not reset here.
                    boolean showNotification = Util.getSharedPreferencesValue(context, "not_show_notification_bluetooth_off");
                    if (!showNotification) {
                        Util.dismissNotifications();
                        Util.stopAllServices(context);//stopping all services operations
                        String title = context.getString(R.string.bt_off_notification_title_Transmitter);
                        String textMsg = context.getString(R.string.bt_off_notification_text);
                        Util.showNotification(title, textMsg, FMDConstants.BtOffNotifyId);

                        // A second notice asking for the service to be started is added only when
                        // both the idle-feature and social distancing preferences are true.
                        if(Util.getSharedPreferencesValue(context, "Device Idle Feature")
                                && Util.getSharedPreferencesValue(context, "Start Or Stop Social Distancing Service")) {
                            String title_service = context.getString(R.string.service_name);
                            String textMsg_service = context.getString(R.string.service_needs_to_be_started);
                            Util.showNotification(title_service, textMsg_service, FMDConstants.TransmitterServiceNeedToStart);
                        }
                    }
                }
            }
        }
    }
}
