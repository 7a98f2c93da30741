/*
 * Applies a batch of configuration key/value pairs to shared preferences and to a second BLE chip,
 * then starts or stops the beacon transmitter and social distancing services to match. Callers
 * queue pairs with setUpdaterItem, and only keys found in FMDConstants.FMD_MAP are kept.
 * updateCachedConfigure then powers the BLE/UART link, applies each queued item through
 * processXmlItem, and clears the queue. It then reads the stored flags to drive processFMDService
 * and processSDService and broadcasts a finished intent. getConfigureValue works the other way,
 * turning the current preference, service or hardware state back into a string.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.Helpers.DeviceSerialNumberHelper;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;

import java.util.ArrayList;

public class FMDUpdater {
    private static final String TAG = FMDUpdater.class.getSimpleName();

    /**
     * Queue of pending items, kept in insertion order and applied in that order. It is static, so
     * every caller adds to the same queue until updateCachedConfigure clears it.
     */
    private static ArrayList<FMDXMLItem> mFMDMap = new ArrayList<>();
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_VALUE = 2;
    /**
     * Context is captured once, when the class is loaded, and every method below reuses it.
     */
    private static Context context = Util.getContext();

    private static boolean mNeedSendIntent;
    private static boolean isStartorstopService = true;

    private static int mRebootType;
    private static final int REBOOT_NONE = 0x0;
    /**
     * Bit flag that is tested against mRebootType with a bitwise AND, so more reasons can be
     * combined as further bits.
     */
    private static final int REBOOT_STARTORSTOPSERVICE = 0x1 << 0;

    private static final String REBOOT_INTENT = "com.honeywell.tools.reboot.reboot";
    private static final int FMD_XML_CONFIG_FINISHED = 1014;

    /**
     * A device model number longer than this is never written to the second BLE.
     */
    private static int MODEL_NUM_MAX_LENGTH = 5;


    /**
     * Drops every queued item without applying any of them.
     */
    public static void resetStatus() {
        mFMDMap.clear();
    }

    /**
     * Queues one pair for the next updateCachedConfigure call; a key missing from FMD_MAP is
     * ignored without any log.
     */
    public static void setUpdaterItem(String key, String value) {

        FMDXMLItem mFMDitem;
        String data_type;
        // In an FMD_MAP entry, index 0 holds the data type, which later picks the validation and
        // conversion branch; index 1 holds the description read by getConfigureValue.
        String[] para = FMDConstants.FMD_MAP.get(key);
        if (para == null)
            return;
        data_type = para[0];

        // If building the item throws NumberFormatException, the error is logged and the pair is
        // not queued, so the rest of the batch is unaffected.
        try {
            mFMDitem = new FMDXMLItem(key, value, data_type);
            mFMDMap.add(mFMDitem);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    public static void initStatus() {
    }


    /**
     * Applies the whole queue, then lines up both services with the stored flags. The flags are
     * read after the loop, so this batch's values take effect.
     */
    public static void updateCachedConfigure() {
        mNeedSendIntent = false;
        // The BLE chip is powered and its UART opened before the loop, because several items write
        // straight to the second BLE.
        Util.BlepowerOnandOpenUart();

        for (FMDXMLItem mFMDitem : mFMDMap) {
            // Each item has its own try block, so an item that throws is logged and skipped while
            // later items are still applied.
            try {
                processXmlItem(mFMDitem);
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
            }
        }

        // The queue is cleared once it has been applied, so a later call never replays these
        // items.
        resetStatus();
        Util.BlepowerOffandCloseUart();

        if (Util.getSharedPreferencesValue(context, "Start Or Stop Service")){
            processFMDService(true);
        } else {
            processFMDService(false);
            // If the transmitter is set to stopped but both the idle feature and the social
            // distancing service are on, the user is told the transmitter still needs to be
            // started.
            if (Util.getSharedPreferencesValue(context, "Device Idle Feature") && Utils.getSharedPreferencesValue(context, "Start Or Stop Social Distancing Service")){
                Util.showNotification(context.getString(R.string.service_name),
                        context.getString(R.string.service_needs_to_be_started),
                        FMDConstants.TransmitterServiceNeedToStart);
            }
        }
        if(Utils.getSharedPreferencesValue(context, "Start Or Stop Social Distancing Service")){
            processSDService(true);
        } else {
            processSDService(false);
        }
        // Listeners get this broadcast only after both services have been handled.
        context.sendBroadcast(new Intent("com.honeywell.tools.fmdxml.finished"));

        String warn = null;
        StringBuilder builder = new StringBuilder();
        Log.d(TAG, "updateCachedConfigure: mRebootType"+mRebootType);
        // Builds the reboot warning text only when at least one reboot bit is set.
        if(mRebootType != REBOOT_NONE) {
            if((mRebootType & REBOOT_STARTORSTOPSERVICE )!= 0){
                if (isStartorstopService){
                    builder.append("start beacontransmitter service,");
                } else {
                    builder.append("stop beacontransmitter service,");
                }

            }
            // The trailing comma is cut off at its last index. For example, "stop
            // beacontransmitter service," becomes "stop beacontransmitter service" before it is
            // put into the reboot_tips format.
            warn = String.format(context.getResources().getString(R.string.reboot_tips),
                    builder.substring(0, builder.lastIndexOf(",")));

        }

        if(warn != null){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String title = context.getString(R.string.app_name);
            Intent intent = new Intent(REBOOT_INTENT);
            intent.setPackage("com.honeywell.tools.Reboot");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Tapping the notification sends the reboot broadcast to the package set on the
            // intent.
            PendingIntent act = PendingIntent.getBroadcast(context, 0, intent, flags);

            //Add notification channel id
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "Transmitter_01";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel_Transmitter", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(warn))
                        .setContentTitle(title)
                        .setContentText(warn)
                        .setChannelId(channelId)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(act)
                        .build();
                // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT together keep the notification from being
                // swiped away or cleared.
                notification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);

                notificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Returns null for a key missing from FMD_MAP, or when reading the value throws
     * NumberFormatException; otherwise it fills key, description and the current value.
     */
    public static FMDOutItem getConfigureValue(String key) {
        FMDOutItem mItem = null;
        String[] para = FMDConstants.FMD_MAP.get(key);
        if (para == null)
            return null;

        try {
            String data_type = para[0];
            mItem = new FMDOutItem();
            mItem.des = para[1];
            mItem.key = key;
            mItem.value = getXmlValue(data_type, key);
        } catch (NumberFormatException e) {
            mItem = null;
        }

        return mItem;

    }

    /**
     * Gives the current setting as a string: booleans as "1" or "0", numbers in decimal, and text
     * as stored. A data type matching no case returns null.
     */
    private static String getXmlValue(String dataType, String keyString) {
        switch (dataType) {
            case "BOOLEAN":
                // These two keys report whether the service is running right now, not the stored
                // preference.
                if (keyString.equals("Start Or Stop Service")) {
                    if (Util.isServiceNotStarted(context, BeaconTransmitterService.class.getName())) {
                        return "0";
                    } else {
                        return "1";
                    }
                } else if (keyString.equals("Start Or Stop Social Distancing Service")) {
                    if(Util.isServiceNotStarted(context, "com.honeywell.tools.beacontransmitter.DetectDistanceService")) {
                        return "0";
                    } else {
                        return "1";
                    }
                } else if (keyString.equals("Enable Transmitting beacons in charging")) {
                    // Each read falls back to a default when nothing is stored. Here the default
                    // is true, so a new install reports "1".
                    if (Util.getSharedPreferencesValue(context, keyString, true)) {
                        return "1";
                    } else {
                        return "0";
                    }
                } else if (keyString.equals("show_notifications")) {
                    if (Util.getSharedPreferencesValue(context, keyString, true)) {
                        return "1";
                    } else {
                        return "0";
                    }
                } else if (keyString.equals("Write SN to Second Ble")) {
                    // The second-BLE write flags default to false, so they report "0" until they
                    // are set.
                    return Util.getSharedPreferencesValue(context, keyString, false) ? "1" : "0";
                } else if (keyString.equals("Write Device Model to Second Ble")) {
                    return Util.getSharedPreferencesValue(context, keyString, false) ? "1" : "0";
                } else {
                    return Util.getSharedPreferencesValue(context, keyString) ? "1" : "0";
                }

            case "NONE":
            case "DOUBLE":
            case "STRING_SAMPLE_INTERVAL":
                if (keyString.equals("Social Distancing Limit")) {
                    // Default limit is "1.8288"; the scan interval default is a braced list of
                    // seconds.
                    return Util.getSharedPreferencesValue(context, keyString, "1.8288");
                } else if (keyString.equals("Scan Interval")){
                    return Util.getSharedPreferencesValue(context, keyString, "{30,60,120,300,600,1800,3600,7200}");
                } else {
                    return Util.getSharedPreferencesValue(context, keyString, "");
                }
            case "INT":
            case "INT_POS_1":
            case "INT_POS_60":
            case "INT_SECS_MIN":
            case "INT_0_TO_NEG_120":
            case "INT_1_TO_3":
            case "INT_POS_1_300":
                // Every integer type shares this branch. Each key has its own default, for example
                // -59 for the primary RSSI, and the result is converted with String.valueOf.
                int value;
                if (keyString.equals("Primary RSSI@ 1M")) {
                    value = Util.getSharedPreferencesValue(context, keyString, -59);
                } else if (keyString.equals("Scan Period")) {
                    value = Util.getSharedPreferencesValue(context, keyString, 120);
                } else if (keyString.equals("Scan time for range")) {
                    value = Utils.getSharedPreferencesValue(context, keyString, 120);
                } else if (keyString.equals("RefreshInterval_Offlinemode")) {
                    value = Utils.getSharedPreferencesValue(context, keyString, 15);
                } else if (keyString.equals("Response time for Beacons distance")) {
                    value = Util.getSharedPreferencesValue(context, keyString, 30);
                } else if (keyString.equals("Secondary RSSI@ 1M")) {
                    // Read from the second BLE hardware, not from preferences, so the link is
                    // powered on only for this read.
                    Util.BlepowerOnandOpenUart();
                    value = Util.getTxPowerOfSecBle();
                    Util.BlepowerOffandCloseUart();
                } else if (keyString.equals("Tx Power Level")) {
                    value = Util.getSharedPreferencesValue(context, keyString, 3);
                } else if (keyString.equals("Detect Device Idle Interval")) {
                    value = Util.getSharedPreferencesValue(context, keyString, 2);
                } else {
                    value = Util.getSharedPreferencesValue(context, keyString, 0);
                }
                return String.valueOf(value);
        }
        return null;
    }

    /**
     * Validates one item, runs its side effects, and stores it. An item that fails
     * FMDUtils.checkValue is skipped silently and leaves its preference unchanged.
     */
    private static void processXmlItem(FMDXMLItem mItem) {
        String keyString = mItem.key;

        if (FMDUtils.checkValue(mItem.value, mItem.data_type)) {
            switch (mItem.data_type) {
                case "BOOLEAN":
                    boolean keyValue = FMDUtils.convertStringtoBoolean(mItem.value);
                    if (keyString.equals("Enable Transmitting beacons in charging")) {
                        // The old value must be compared before the write below; if the stored
                        // value changed first, the restart flag would never be raised.
                        if (Util.getSharedPreferencesValue(context, keyString, true) != keyValue) {
                            Util.serviceHasToBeReStartedFromFMD(true);
                        }
                    }else if (keyString.equals("Device Idle Feature")) {
                        if (Util.getSharedPreferencesValue(context, keyString) != keyValue){
                            Util.serviceHasToBeReStartedFromFMD(true);
                        }
                    }else if(keyString.equals("Write SN to Second Ble")){
                        if (keyValue) {
                            Util.sendSNTo2ndBle(DeviceSerialNumberHelper.getSerialNumber());
                        }
                    } else if (keyString.equals("Write Device Model to Second Ble")) {
                        if (keyValue) {
                            String modelNumber = DeviceSerialNumberHelper.getDeviceModelNumber();
                            // The model is sent only when it differs from what the second BLE
                            // already holds and is at most MODEL_NUM_MAX_LENGTH characters long.
                            if (!Util.getModelNumberOfSecBle().equals(modelNumber) && modelNumber.length() <= MODEL_NUM_MAX_LENGTH) {
                                Util.sendMNTo2ndBle(modelNumber);
                            }
                        }
                    }
                    Util.setSharedPreferencesValue(context, keyString, keyValue);
                    break;
                case "NONE":
                case "DOUBLE":
                case "STRING_SAMPLE_INTERVAL":
                    if ("Pass Key".equals(keyString)){
                        String passKey = mItem.value;
                        // left-pad the pass key with zeros to 19 characters
			            if(passKey.length() < 19) {
                            int keyLength = 19 - passKey.length();
                            for (int i = 0; i < keyLength; i++) {
                                passKey = "0" + passKey;
                            }
                        }
                        Util.sendPassKeyValueto2ndBle(passKey);
                        // The padded key is stored under its own name, while the raw value is
                        // still stored under "Pass Key" by the shared write below.
                        Util.setSharedPreferencesValue(context, "modified_passkey", passKey);
                    }

                    Util.setSharedPreferencesValue(context, keyString, mItem.value);
                    break;
                case "INT":
                case "INT_POS_1":
                case "INT_POS_60":
                case "INT_SECS_MIN":
                case "INT_0_TO_NEG_120":
                case "INT_1_TO_3":
                case "INT_POS_1_300":
                    int keyValueInt;
                    if (keyString.equals("Primary RSSI@ 1M")) {
                        // As with the booleans, a changed RSSI raises the restart flag before the
                        // new value is stored.
                        if (Util.getSharedPreferencesValue(context, keyString, -59) != Integer.valueOf(mItem.value)) {
                            Util.serviceHasToBeReStartedFromFMD(true);
                        }
                    } else if (keyString.equals("Secondary RSSI@ 1M")) {
                        keyValueInt = Integer.valueOf(mItem.value);
                        Util.sendTxPowerTo2ndBle(keyValueInt);
                    } else if (keyString.equals("Tx Power Level")) {
                        keyValueInt = Util.getSharedPreferencesValue(context, keyString, 3);
                        if (keyValueInt != Integer.valueOf(mItem.value)) {
                            Util.serviceHasToBeReStartedFromFMD(true);
                        }
                        // The power level is sent to the second BLE every time, even when it has
                        // not changed.
                        Util.sendTxPowerLevelTo2ndBle(Integer.valueOf(mItem.value));
                    }

                    // parseInt throws on a non-numeric value. The caller catches it, so the
                    // preference keeps its old value.
                    Util.setSharedPreferencesValue(context, keyString, Integer.parseInt(mItem.value));
                    break;
            }
        }
    }


    /**
     * Brings the transmitter service in line with the requested state and shows a notification
     * describing the outcome.
     */
    private static void processFMDService(boolean isStartService) {

        Log.d(TAG, "processFMDService: entered allow="+isStartService);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(isStartService) {
            // A stopped service is started only when Bluetooth is on; otherwise the user is told
            // it could not be started.
            if (Util.isServiceNotStarted(Util.getContext(), BeaconTransmitterService.class.getName())) {
                Util.dismissNotifications();
                    if (bluetoothAdapter.isEnabled()) {
                    Util.startForeGroundService(context);                               //start service
                    Util.showNotification(context.getString(R.string.service_name),
                            context.getString(R.string.service_started),
                            FMDConstants.ServiceRestarted);
                    } else {
                        Util.showNotification(context.getString(R.string.service_name),
                                context.getString(R.string.service_cannot_restart_sd),
                                FMDConstants.ServiceCannotReStart);
                    }
            } else {
                // A running service is stopped only when this batch raised the restart flag and
                // the stored flag still asks for it to run.
                if (Util.isServiceHasToBeRestartedFromFMD()) {                        //check if service has to be re started
                    if (Util.getSharedPreferencesValue(context, "Start Or Stop Service")) {
                            if (bluetoothAdapter.isEnabled()) {
                                Util.dismissNotifications();
                                Util.showNotification(context.getString(R.string.service_name),
                                        context.getString(R.string.service_restarted),
                                        FMDConstants.ServiceStop);
                                Util.stopAllServices(context);                                          //stop all services
                            } else {
                                Util.dismissNotifications();
                                Util.showNotification(context.getString(R.string.service_name),
                                        context.getString(R.string.service_restarted),
                                        FMDConstants.ServiceStop);
                            }
                    }
                }
            }
        } else {
            // A running service is stopped with a "stopped" notice.
            if (!Util.isServiceNotStarted(Util.getContext(), BeaconTransmitterService.class.getName())) {
                Util.dismissNotifications();
                Util.showNotification(context.getString(R.string.service_name),
                        context.getString(R.string.service_stopped),
                        FMDConstants.ServiceStop);
                Util.stopAllServices(context);                                                          //stop all services
            } else {
                // Even when the service is not running, the user is told it is already stopped if
                // Bluetooth is off.
                if (!bluetoothAdapter.isEnabled()){
                    Util.dismissNotifications();
                    Util.showNotification(context.getString(R.string.service_name),
                            context.getString(R.string.service_already_stopped),
                            FMDConstants.ServiceStop);
                }
                // The "needs to be started" notice is withdrawn once the idle feature is off.
                if (!Util.getSharedPreferencesValue(context, "Device Idle Feature")){
                    Util.dismissNotification(FMDConstants.TransmitterServiceNeedToStart);
                }
                // All services are stopped here as well, even though the transmitter was already
                // found not running.
                Util.stopAllServices(context);
            }
        }
    }

    /**
     * Brings the social distancing service in line with the requested state, using the Utils
     * helpers instead of Util.
     */
    public static void processSDService(boolean isStartService){
        Log.d(TAG, "processSDService: allow="+isStartService);
       if(isStartService) {
           // Marks the start as coming from this configuration path before any service call.
           Utils.serviceStartedFromFMD(true);
           if (Utils.isServiceNotStarted(Utils.getContext(), DetectDistanceService.class.getName())) {
               Utils.dismissNotifications();
               Log.d(TAG, "processSDService: starting all services");
               Utils.startForeGroundService(context);
               Utils.showNotification(context.getString(R.string.service_name_sd),
                       context.getString(R.string.service_started_sd),
                       FMDConstants.ServiceStartSD);
           } else {
               Utils.dismissNotifications();
               Log.d(TAG, "processSDService: starting all services");
               // When the service is already running, the restart flag is set and all services are
               // stopped.
               Utils.serviceHasToBeReStartedFromFMD(true);
               Utils.stopAllServices(context.getApplicationContext());
               Utils.showNotification(context.getString(R.string.service_name_sd),
                       context.getString(R.string.bt_on_notification_text_sd),
                       FMDConstants.ServiceStartSD);
           }
       } else {
           if (!Utils.isServiceNotStarted(Utils.getContext(), DetectDistanceService.class.getName())) {
               Utils.dismissNotificationsWhenServiceisStoped();
               // The restart flag is cleared only when a running service is being stopped.
               Utils.serviceHasToBeReStartedFromFMD(false);
               Utils.showNotification(context.getString(R.string.service_name_sd),
                       context.getString(R.string.service_stopped_sd),
                       FMDConstants.ServiceStopSD);
           }
           Log.d(TAG, "processSDService: stopping all services");
           // Stop is issued on every stop request, whether or not the service was found running.
           Utils.stopAllServices(context);
       }
    }
}
