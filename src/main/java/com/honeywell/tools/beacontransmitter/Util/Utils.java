/*
 * Static helpers around the beacon transmitter's DetectDistanceService: they start it, stop it
 * through a broadcast kept inside the package, persist flags and the detected device map in the
 * default SharedPreferences, and post or cancel notifications. The single-argument flag methods,
 * showNotification, dismissNotification and isGravitySensorAvailable read the static context field
 * rather than a parameter, so setContext must run first or they throw a NullPointerException.
 * saveDeviceList and restoreDeviceList share two preference keys with
 * DetectDistanceService.mDeviceAndUUIDList, which they write and replace directly. Every
 * preference write uses apply, so it reaches disk asynchronously.
 */
package com.honeywell.tools.beacontransmitter.Util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Reassigned on every showNotification and dismissNotification call, so it holds whatever
     * manager the latest call fetched.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Shared by every method that takes no Context argument; it stays null until setContext is
     * called.
     */
    public static Context context;

    /**
     * Preference keys, all stored in the default SharedPreferences file alongside the keys callers
     * pass to the generic getters and setters.
     */
    private static String prefNameForStoringDeviceList = "detectedDeviceList";
    private static String prefNameForStoringDeviceGUID = "detectedDeviceGUID";
    private static String prefToSaveServiceStartedFromFMD = "ServiceStartedFromFMD";
    private static String prefToSaveServiceHasToBeRestartedFromFMD = "SDServiceHasToBeRestartedFromFMD";
    private static String prefToSaveServiceRestartedWhenBTOn = "SDServiceRestartedWhenBTOn";


    /**
     * Below Android O this does nothing, so the service is never promoted there. On O and later
     * the channel is created once and reused on later calls, and the notification is built with
     * only that channel set.
     */
    public static void startForegroundWithNotification(Service service, Context context) {
        if (aboveAndroidO()) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            String channelId = "SocialDistancing";
            // Checking first keeps the channel the user may have changed from being recreated on
            // each start.
            if (manager.getNotificationChannel(channelId) == null) {
                Log.d(TAG, "startForegroundWithNotification Channel Created");
                NotificationChannel channel = new NotificationChannel(channelId, "Social Distancing", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            } else {
                Log.d(TAG, "startForegroundWithNotification Channel Reused");
            }
            Notification notification = new NotificationCompat.Builder(context, channelId).build();
            // The id is the current time modulo 10000 plus one, so it falls in 1..10000 (never the
            // rejected 0) and differs between calls. For example, 1700000012345 ms gives 2346.
            service.startForeground((int) (System.currentTimeMillis() % 10000) + 1, notification);
        }
    }

    public static boolean aboveAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ct) {
        context = ct;
    }

    /**
     * Returns true when no running service's class name matches, and also when ActivityManager is
     * unavailable. The class name must be fully qualified, because it is compared with
     * ComponentName.getClassName using exact equality.
     */
    public static boolean isServiceNotStarted(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return true;
        List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        boolean isServiceFound = false;
        for (int i = 0; i < services.size(); i++) {
            if (serviceClassName.equals(services.get(i).service.getClassName())) {
                isServiceFound = true;
                break;
            }
        }
        return !isServiceFound;
    }

    /**
     * On O and later startForegroundService is used, so the started service must call
     * startForeground soon after, for example through startForegroundWithNotification. An
     * IllegalStateException is only logged, and the caller cannot tell that the start failed.
     */
    public static void startForeGroundService(Context context){
        Intent startIntent = new Intent(context, DetectDistanceService.class);

        try {
            if (Utils.aboveAndroidO()) {
                Log.d("socialDistancing", "startAllServices: startForegroundServcies");
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
        } catch (IllegalStateException e) {
            Log.d("socialDistancing", "startAllServices: exception ");
        }
    }

    /**
     * Always uses plain startService whatever the API level, with no exception handling, unlike
     * startForeGroundService.
     */
    public static void startScanService(Context context) {
        Log.d(TAG, "startScanService");
        Intent startIntent = new Intent(context, DetectDistanceService.class);
        context.startService(startIntent);
    }


    /**
     * setPackage limits delivery to receivers inside this package, so the service only stops if it
     * has registered for this action.
     */
    public static void  stopAllServices(Context context){
        Log.d("socialDistancing", "stopAllServices: ");
        Intent intent = new Intent("com.honeywell.intent.action.stopservice.socialdistancing");
        intent.setPackage("com.honeywell.tools.beacontransmitter");
        context.sendBroadcast(intent);
    }

    /**
     * Returns true only when a write happens. An absent key reads as 0, so storing 0 for a new key
     * returns false and leaves the key absent; a later getSharedPreferencesValue with default 5
     * would then still return 5.
     */
    public static boolean setSharedPreferencesValue(Context context, String key, int value){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        int currentValueInPreferences  = sharedPreferences.getInt(key, 0);
        if(currentValueInPreferences != value) {
            sp.putInt(key, value);
            sp.apply();
            return true;
        }
        return false;
    }

    /**
     * Same rule as the int version, with "" standing in for an absent key: writing "" to a missing
     * key returns false and stores nothing.
     */
    public static boolean setSharedPreferencesValue(Context context, String key, String value){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        String currentValueInPreferences  = sharedPreferences.getString(key, "");
        if(!currentValueInPreferences.equals(value)) {
            sp.putString(key, value);
            sp.apply();
            return true;
        }
        return false;
    }

    /**
     * Unlike the int and String versions, this always writes and always returns true, even when
     * the value is unchanged.
     */
    public static boolean setSharedPreferencesValue(Context context, String key, boolean value){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putBoolean(key, value);
        sp.apply();
        return true;
    }

    /**
     * Serializes both maps to JSON under two keys. Any exception, such as from Gson, yields false,
     * but an exception after the first apply leaves the device list saved without the matching
     * GUID map.
     */
    public static boolean saveDeviceList(Context context, HashMap<String, Integer> mDeviceList){
        try {
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor sp = sharedPreferences.edit();
            String jsonOfDeviceList = new Gson().toJson(mDeviceList);
            sp.putString(prefNameForStoringDeviceList, jsonOfDeviceList);
            sp.apply();

            String jsonOfMacAndUUIDList = new Gson().toJson(DetectDistanceService.mDeviceAndUUIDList);
            sp.putString(prefNameForStoringDeviceGUID, jsonOfMacAndUUIDList);
            sp.apply();
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Returns an empty map when nothing is stored, and in that case leaves
     * DetectDistanceService.mDeviceAndUUIDList untouched. Otherwise it rebuilds Integer values and
     * replaces the service's static map as a side effect.
     */
    public static HashMap<String, Integer> restoreDeviceList(Context context){
        HashMap<String, Integer> hashMapFromJson = new HashMap<>();
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        String jsonSettingsMap = sharedPreferences.getString(prefNameForStoringDeviceList, "");
        if (jsonSettingsMap.equals("")) return hashMapFromJson;
        // Gson reads the stored numbers back as doubles
        Map<String, Double> storedDeviceList
                = new Gson().fromJson(jsonSettingsMap, hashMapFromJson.getClass());
        storedDeviceList.entrySet().forEach(entry -> {
            Log.d(TAG, entry.getKey() + " => " + entry.getValue());
            // Math.round returns a long, which is narrowed to int. For example, a stored -60 comes
            // back as -60.0 and is stored as -60.
            int valueInint = (int) Math.round(entry.getValue());
            Log.d(TAG, "value in int " + valueInint);
            hashMapFromJson.put(entry.getKey(), valueInint);

        });

        HashMap<String, Integer> macFromJson = new HashMap<>();
        // This runs whenever a device list was found, so the service's map is overwritten with
        // whatever this second key holds. The raw HashMap class gives Gson no value type, so the
        // parsed values are not converted to Integer.
        String jsonSettingsMac = sharedPreferences.getString(prefNameForStoringDeviceGUID, "");
        DetectDistanceService.mDeviceAndUUIDList
                = new Gson().fromJson(jsonSettingsMac, macFromJson.getClass());

        return hashMapFromJson;
    }

    /**
     * Uses the static context, so setContext must have run before this is called.
     */
    public static void serviceStartedFromFMD(boolean isStarted){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putBoolean(prefToSaveServiceStartedFromFMD, isStarted);
        sp.apply();

    }

    /**
     * Reports false when the flag was never written.
     */
    public static boolean isServiceStartedFromFMD(){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(prefToSaveServiceStartedFromFMD, false);
    }

    /**
     * Stores its flag in the default preferences through the static context, like the other
     * single-argument flag setters.
     */
    public static void serviceHasToBeReStartedFromFMD(boolean hasToBeRestarted){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putBoolean(prefToSaveServiceHasToBeRestartedFromFMD, hasToBeRestarted);
        sp.apply();
    }

    public static boolean isServiceHasToBeRestartedFromFMD(){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(prefToSaveServiceHasToBeRestartedFromFMD, false);
    }

    /**
     * Thin reads of the default preferences; the caller's default is returned when the key is
     * absent.
     */
    public static int getSharedPreferencesValue(Context context, String key, int defaultValue){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static String getSharedPreferencesValue(Context context, String key, String defaultValue){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Boolean read that treats an absent key as false.
     */
    public static boolean getSharedPreferencesValue(Context context, String key){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    public static boolean getSharedPreferencesValue(Context context, String key, boolean defaultValue){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Records whether the service was restarted after Bluetooth came on, using the static context.
     */
    public static void serviceReStartedWhenBtOn(boolean isRestarted){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putBoolean(prefToSaveServiceRestartedWhenBTOn, isRestarted);
        sp.apply();
    }

    /**
     * Reports false when the flag was never written.
     */
    public static boolean isServiceRestartedWhenBTOn(){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(prefToSaveServiceRestartedWhenBTOn, false);
    }

    /**
     * Shown only while the "show_notifications" preference is true (absent counts as true), and
     * only on Android O and later; below O nothing is posted. Posting again with the same notifyId
     * replaces the earlier notification, which dismissNotification later cancels by that id.
     */
    public static void showNotification(String title, String text, int notifyId){
        if(Utils.getSharedPreferencesValue(context,"show_notifications", true)) {
            Log.d(TAG, "showNotification: value is true so showiing notification");
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "Transmitter_BL_01";
                // Created on every call. It uses the same id each time, so all notifications
                // posted here share one high-importance channel.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        "Transmitter_BL_Channel", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new Notification.Builder(Utils.getContext())
                        .setAutoCancel(true)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setChannelId(CHANNEL_ID)
                        .setDefaults( Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(notifyId, notification);
            }

        }
    }

    /**
     * Cancels seven service-state notification ids but leaves TransmitterServiceNeedToStart
     * showing, which the stopped-service variant below also cancels.
     */
    public static void dismissNotifications()
    {
        dismissNotification(FMDConstants.ServiceCannotStartSD);
        dismissNotification(FMDConstants.BtOffNotifyIdSD);
        dismissNotification(FMDConstants.BtOnNotifyIdSD);
        dismissNotification(FMDConstants.ServiceRestartedSD);
        dismissNotification(FMDConstants.LocationOffNotifyIdSD);
        dismissNotification(FMDConstants.ServiceStopSD);
        dismissNotification(FMDConstants.ServiceStartSD);
    }

    /**
     * Cancels the same seven ids as dismissNotifications, plus TransmitterServiceNeedToStart.
     */
    public static void dismissNotificationsWhenServiceisStoped()
    {
        dismissNotification(FMDConstants.ServiceCannotStartSD);
        dismissNotification(FMDConstants.BtOffNotifyIdSD);
        dismissNotification(FMDConstants.BtOnNotifyIdSD);
        dismissNotification(FMDConstants.ServiceRestartedSD);
        dismissNotification(FMDConstants.LocationOffNotifyIdSD);
        dismissNotification(FMDConstants.ServiceStopSD);
        dismissNotification(FMDConstants.ServiceStartSD);
        dismissNotification(FMDConstants.TransmitterServiceNeedToStart);
    }

    /**
     * Looks up the manager through the static context each time; cancelling an id that is not
     * showing has no effect.
     */
    public static void dismissNotification(int id)
    {
        mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    private static SensorManager mSensorManager;
    private static Sensor mGravitySensor;
    // Vendor-specific sensor type for the relative motion detector
    private final static int TYPE_MOTION_RELATIVE_DETECTOR = 33171007;
    private static Sensor mRmdSensor;
    /**
     * Returns true only when both a default gravity sensor and a wake-up sensor of the vendor type
     * exist; if either is missing it returns false. Each call overwrites the three cached static
     * fields.
     */
    public static boolean isGravitySensorAvailable (){
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mRmdSensor = mSensorManager.getDefaultSensor(TYPE_MOTION_RELATIVE_DETECTOR, true);
        if(mGravitySensor != null && mRmdSensor != null){
            return true;
        }
        return false;
    }
}
