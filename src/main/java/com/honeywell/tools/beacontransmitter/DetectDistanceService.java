/*
 * Ranges nearby beacons with AltBeacon as a sticky foreground service and broadcasts JSON
 * proximity events when a beacon's estimated distance falls within a configured limit, then
 * repeats or clears those events over time. Static maps keyed by the decoded beacon id hold a
 * per-device event counter, an occurrence id and pending Handler tasks. An instance number kept in
 * shared preferences lets tasks from an earlier run stop. Scanning starts on a delay after
 * onCreate, and receivers for Bluetooth and power changes pause, clear or restore the maps.
 * Gravity and motion sensors classify the device as idle or moving and broadcast each change.
 */
package com.honeywell.tools.beacontransmitter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.honeywell.tools.beacontransmitter.Helpers.DeviceRunnable;
import com.honeywell.tools.beacontransmitter.Helpers.DeviceScanner;
import com.honeywell.tools.beacontransmitter.Helpers.DeviceSerialNumberHelper;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

/**
 * Implements BeaconConsumer so that bind in startScanningMethod leads to onBeaconServiceConnect,
 * where the range notifier is installed. Most state is public static, so it can be reached without
 * a reference to the service instance.
 */
public class DetectDistanceService extends Service implements BeaconConsumer {
    /**
     * Application context set in onCreate; the static helpers use it to send broadcasts and
     * toasts, so they must not run before onCreate.
     */
    public static Context mContext;
    private static final String TAG = DetectDistanceService.class.toString();
    /*
     *  A map to store the detected device list
     */
    public static HashMap<String, Integer> mDetectedDeviceList;
    /**
     * Maps a device id to the occurrence UUID created at its first detection. Recurrence and clear
     * events reuse it, so all events for one encounter carry the same OccurenceId, and clearDevice
     * removes it. When it is missing, a fresh random UUID is used instead.
     */
    public static HashMap<String, String> mDeviceAndUUIDList;
    /*
     *  A map to store the detected device list for clearing the events
     */
    public static HashMap<String, Integer> mDetectedDeviceClearList;
    /*
     *  A map to store the detected device vs real thread to stop when events sets to clear
     */
    public static HashMap<String, DeviceRunnable> mDetectedDeviceRunnableThread;
    /**
     * Holds the DeviceScanner last posted for each device so alwaysCheckForClear can cancel it.
     * Putting a new one replaces the reference without cancelling the task posted earlier.
     */
    public static HashMap<String, DeviceScanner> mDetectedDeviceScannerThread;
    /*
     *  A variable counter value to remove the events if any beacons are not detected for 2 minutes(Default value)
     */
    public static int ScanTime = 120;
    /* Store the length for mSampleInterval */
    public static int mSampleInterLength = 0;
    /* A boolean to start/stop the device state detection. */
    public static boolean mDeviceIdleDetector = true;
    /**
     * Period of the idle/motion check in milliseconds. onCreate replaces the default with the
     * stored minutes times 60000, e.g. 2 minutes gives 120000.
     */
    public static int DEVICE_STATE_DETECTION_INTERVAL = 2 * 60 * 1000;
    /**
     * Last reported device state: 1 for motion, 0 for idle. Broadcasts are sent only when a new
     * reading differs, and it starts at 1 so an initial motion reading sends nothing.
     */
    private static int mPrevDeviceState = 1;
    /**
     * Length of the placeholder array held by mSampleInterval until settings are read.
     */
    private static int ARRAY_SIZE = 512;
    /**
     * Delays in seconds between successive recurrence checks for a device. Entry k-1 is the wait
     * after the k-th event, and the last entry repeats once the counter passes the end. A stored
     * setting without surrounding braces leaves this placeholder array in place.
     */
    public static int[] mSampleInterval = new int[ARRAY_SIZE];
    /**
     * Default adapter fetched in startScanningMethod; the Bluetooth receiver and verify methods
     * read it, so they rely on that method having run.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /* Runs the per-device detection and scanner tasks */
    public static Handler mHandler;
    /* Runs the periodic device idle/motion detection */
    public static Handler mDeviceDetectHandler;
    /**
     * Countdown toward the clear-all event. It is set to ScanTime whenever a beacon is within the
     * limit, or by resetClearAllVariable when devices remain, and it is decremented in the range
     * callback. It becomes -1 after the clear-all is sent, so that event fires once per countdown.
     */
    private static int clear_variable = -1;
    /**
     * Distance threshold compared with Beacon.getDistance in the range notifier. onCreate
     * overwrites it from the stored setting, parsed with Double.parseDouble, which throws for text
     * that is not a number.
     */
    private static Double SOCIAL_DISTANCING_LIMIT = 1.8288;
    /**
     * Toasts appear only when this is true.
     */
    private static boolean showToast = false;
    /**
     * When true, onCreate's launch decision discards stored devices instead of restoring them,
     * unless the run follows a Bluetooth-triggered restart. It is read from shared preferences in
     * onCreate.
     */
    private static boolean clearDeviceListInLaunch = false;
    /**
     * Pieces used to build JSON by plain concatenation; callers wrap each string value in QUOTES
     * themselves.
     */
    static final String BRACE_LEFT = "{";
    static final String BRACE_RIGHT = "}";
    static final String COMMA = ",";
    static final String COLON = ":";
    static final String QUOTES = "\"";
    /**
     * Broadcast actions for each event kind. Every outgoing event carries the CLOUD_EVENT_NAME and
     * CLOUD_EVENT_VALUE extras, the latter holding the JSON text.
     */
    private static final String PROXIMITY_GENERIC_EVENT = "com.honeywell.tools.socialDistancing.proximity.event";
    private static final String PROXIMITY_DETECTED = "com.honeywell.tools.socialDistancing.proximity.detected";
    private static final String PROXIMITY_CLEAR = "com.honeywell.tools.socialDistancing.proximity.clear";
    private static final String PROXIMITY_RECURRENCE = "com.honeywell.tools.socialDistancing.proximity.recurrence";
    private static final String PROXIMITY_CLEAR_ALL_EVENT = "com.honeywell.tools.socialDistancing.proximity.clearallevent";
    /**
     * Sensor type requested from SensorManager with the wake-up flag in startScanningMethod.
     * RmdSensorListener treats a first value above 1.0 from it as motion.
     */
    private static final int TYPE_MOTION_RELATIVE_DETECTOR = 33171007;
    /**
     * Fallback recurrence delays in seconds, used when the stored list fails to parse. It is
     * assigned by reference, not copied.
     */
    private static int[] mDefaultSampleInterval = {30, 60, 120, 300, 600, 1800, 3600, 7200};


    /**
     * Static so that the static clear path can use it; relies on mContext having been set.
     */
    public static void showToast(String msg) {
        if (showToast) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * When next timeout device is not available in the current scan , which
     * means it out of range, so remove the device from the detection list
     */
    public static void clearDevice(final String id, int aInstance) {
        //Check if this is an earlier instance which is already terminated
        if (aInstance != Utils.getSharedPreferencesValue(Utils.getContext(), "current instance sd", 0)) {
            // A caller's instance lags the stored counter once onCreate or the power-connected
            // receiver has incremented it. Work scheduled before those points therefore ends here
            // without changing any map.
            Log.d(TAG, "---Clear terminate this thread as it is from earlier instance");
            return;
        }
        // Runs before the membership check, so the running flag is dropped even for a device that
        // is already gone from the list.
        mDeviceRunning.remove(id);
        Log.d(TAG, "--- Clear Device " + id);
        // Only a device still in the list produces a clear event; a second call for the same id
        // finds it gone and does nothing further.
        if (mDetectedDeviceList.containsKey(id)) {
            mDetectedDeviceList.remove(id);
            // postValue makes the observer save the smaller map to shared preferences. The same
            // map object is posted each time.
            mObserveDetectedDeviceList.postValue(mDetectedDeviceList);
            String UUIDString;
            if (mDeviceAndUUIDList.containsKey(id)) {
                UUIDString = mDeviceAndUUIDList.get(id);
            } else {
                // A device restored without an occurrence id gets a fresh one, so its clear event
                // cannot be matched to earlier events by id.
                UUIDString = UUID.randomUUID().toString();
            }
            mDeviceAndUUIDList.remove(id);
            int totalLength = id.length();
            // The id is split ten characters from its end so that one prefix can be rewritten. For
            // example, a 16-character id gives partA of 6 characters and partB of 10, while an id
            // of 10 characters or fewer gives an empty partA.
            int splitPoint = Math.max(0, totalLength - 10);
            String partA = id.substring(0, splitPoint);
            String partB = id.substring(splitPoint, totalLength);
            // The match is case-insensitive and tests partA alone; the joined string is
            // upper-cased afterwards, so the whole value ends up in capitals.
            if (partA.equalsIgnoreCase("EEE71G")) {
                partA = "EDA71_G";
            }
            String finalString = partA + partB;
            finalString = finalString.toUpperCase();
            // Duration is reported in minutes with two decimals, e.g. a ScanTime of 120 gives
            // 2.00; the conversion treats ScanTime as seconds.
            String minuteStr = String.format("%.2f", ScanTime/60f);
            // Each argument is wrapped in QUOTES here because the JSON builder inserts values
            // verbatim.
            String event_data = createEventAndValueDataWithDuration(QUOTES + UUIDString + QUOTES, QUOTES + "Proximity Clear" + QUOTES, QUOTES + finalString + QUOTES, QUOTES + "Device proximity is clear" + QUOTES,
                    QUOTES + minuteStr + QUOTES);
            String EVENT_NAME_CLEAR = "Proximity Clear";
            Bundle data = new Bundle();
            data.putString("CLOUD_EVENT_NAME", EVENT_NAME_CLEAR);
            data.putString("CLOUD_EVENT_VALUE", event_data);
            Intent bt_intent = new Intent(PROXIMITY_CLEAR);
            bt_intent.putExtras(data);
            // Sent through the static context because this method is static; the intent carries
            // only an action and the extras.
            mContext.sendBroadcast(bt_intent);
            showToast("Device : " + id + " is now not in close proximity, resetting the device events to track it again");
        }
    }

    /**
     * Method is to send the ClearallEvent with empty values.
     */
    public static void sendClearAllDevices() {
        Log.d(TAG, "Event Name : " + QUOTES + "Clear All Proximity" + QUOTES + " , Event Value : "
                + QUOTES + "No Proximity Detected" + QUOTES + " , Event Msg : " + QUOTES + "No Devices in Proximity" + QUOTES);
        showToast("Event Name : " + QUOTES + "Clear All Proximity" + QUOTES + " , Event Value : "
                + QUOTES + "No Proximity Detected" + QUOTES + " , Event Msg : " + QUOTES + "No Devices in Proximity" + QUOTES);
        String EVENT_NAME_CLEAR_ALL = "\"Clear All Proximity\"";
        String msg = "\"No Devices in Proximity\"";
        String proximityStr = "\"No Proximity Detected\"";
        // The builder puts its second argument under Value and its third under message. The JSON
        // therefore has Value "No Devices in Proximity" and message "No Proximity Detected".
        String event_data = createEventAndValueData(EVENT_NAME_CLEAR_ALL, msg, proximityStr);
        Bundle data = new Bundle();
        // Unlike the other events, the name extra keeps its surrounding quotes, because the
        // pre-quoted constant is reused.
        data.putString("CLOUD_EVENT_NAME", EVENT_NAME_CLEAR_ALL);
        data.putString("CLOUD_EVENT_VALUE", event_data);
        Intent bt_intent = new Intent(PROXIMITY_CLEAR_ALL_EVENT);
        bt_intent.putExtras(data);
        mContext.sendBroadcast(bt_intent);
    }

    /**
     * Method is used to create Event Name And ValueData to send to cloud.
     *
     * @return the BTEvent and BTEventValue as Json format
     */
    private static String createEventAndValueData(final String eventName, final String eventValue, final String eventMsg) {
        // Values go in verbatim, so every argument must already be a quoted JSON string. No
        // escaping is applied, so text containing a double quote or backslash would not yield
        // valid JSON. Field order is fixed: Value, category, message, eventname.
        String cloud_data = BRACE_LEFT
                + QUOTES + "Value" + QUOTES + COLON + eventValue + COMMA
                + QUOTES + "category" + QUOTES + COLON + QUOTES + "Proximity Monitoring" + QUOTES + COMMA
                + QUOTES + "message" + QUOTES + COLON + eventMsg + COMMA
                + QUOTES + "eventname" + QUOTES + COLON + eventName
                + BRACE_RIGHT;
        Log.d(TAG, "Cloud Data " + cloud_data);
        return cloud_data;
    }

    /**
     * Five-argument form used by proximityDetected. It adds a distance field and the OccurenceId,
     * and follows the same verbatim-insertion rule as the three-argument form.
     */
    private static String createEventAndValueData(final String occurrenceId, final String eventName, final String value, final String message, final String distance) {
        String cloud_data = BRACE_LEFT
                + QUOTES + "Value" + QUOTES + COLON + value + COMMA
                + QUOTES + "category" + QUOTES + COLON + QUOTES + "Proximity Monitoring" + QUOTES + COMMA
                + QUOTES + "message" + QUOTES + COLON + message + COMMA
                + QUOTES + "distance" + QUOTES + COLON + distance + COMMA
                + QUOTES + "OccurenceId" + QUOTES + COLON + occurrenceId + COMMA
                + QUOTES + "eventname" + QUOTES + COLON + eventName
                + BRACE_RIGHT;
        Log.d(TAG, "Cloud Data " + cloud_data);
        return cloud_data;
    }

    /**
     * Used by clearDevice. It has the same layout as the distance form, with duration in place of
     * distance.
     */
    private static String createEventAndValueDataWithDuration(final String occurrenceId, final String eventName, final String value, final String message, final String duration) {
        String cloud_data = BRACE_LEFT
                + QUOTES + "Value" + QUOTES + COLON + value + COMMA
                + QUOTES + "category" + QUOTES + COLON + QUOTES + "Proximity Monitoring" + QUOTES + COMMA
                + QUOTES + "message" + QUOTES + COLON + message + COMMA
                + QUOTES + "duration" + QUOTES + COLON + duration + COMMA
                + QUOTES + "OccurenceId" + QUOTES + COLON + occurrenceId + COMMA
                + QUOTES + "eventname" + QUOTES + COLON + eventName
                + BRACE_RIGHT;
        Log.d(TAG, "Cloud Data " + cloud_data);
        return cloud_data;
    }

    /**
     * Seven-argument form used for recurrences. Besides OccurenceId, it carries the occurrence
     * count, the interval in minutes as duration, and the distance.
     */
    private static String createEventAndValueData(final String occurrenceId, final String eventName, final String value, final String message, final String occurrence, final String duration, final String distance) {
        String cloud_data = BRACE_LEFT
                + QUOTES + "Value" + QUOTES + COLON + value + COMMA
                + QUOTES + "category" + QUOTES + COLON + QUOTES + "Proximity Monitoring" + QUOTES + COMMA
                + QUOTES + "message" + QUOTES + COLON + message + COMMA
                + QUOTES + "occurrence" + QUOTES + COLON + occurrence + COMMA
                + QUOTES + "duration" + QUOTES + COLON + duration + COMMA
                + QUOTES + "distance" + QUOTES + COLON + distance + COMMA
                + QUOTES + "OccurenceId" + QUOTES + COLON + occurrenceId + COMMA
                + QUOTES + "eventname" + QUOTES + COLON + eventName
                + BRACE_RIGHT;
        Log.d(TAG, "Cloud Data " + cloud_data);
        return cloud_data;
    }

    /*
     *  A runnable thread to update the device removing process.
     *  When same devices are detected only the corresponding device details will be updated
     *  When device out of range for a ScanTime it will be removed from the list
     */
    public static void startThreadForScanning(String device, int aInstance){
        // Posts a DeviceScanner after ScanTime seconds, e.g. 120 gives 120000 ms, and records it
        // so alwaysCheckForClear can remove it from mHandler. mHandler and the scanner map must
        // already exist, which startScanningMethod ensures before any caller reaches here.
        DeviceScanner deviceScanner = new DeviceScanner(device, ScanTime * 1000, aInstance);
        mDetectedDeviceScannerThread.put(device,deviceScanner);
        mHandler.postDelayed(deviceScanner,ScanTime * 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "lifecycle event : onBind");
        // Returns null, so the service cannot be bound and runs only as a started service.
        return null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "lifecycle event : onStartCommand");
        // The base Service implementation returns START_STICKY, which asks the system to recreate
        // the service after it is killed.
        return super.onStartCommand(intent, flags, Service.START_STICKY);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Get the current instance of this service and increment it by 1
        mCurrentInstance = Utils.getSharedPreferencesValue(Utils.getContext(), "current instance sd", 0);
        mCurrentInstance++;
        // Storing the new number makes every task created by an earlier run see a mismatch in
        // clearDevice and stop.
        Utils.setSharedPreferencesValue(Utils.getContext(), "current instance sd", mCurrentInstance);
        //Log the current instance
        Log.d(TAG, "Apps Current Instance " + mCurrentInstance);
        Log.d(TAG, "lifecycle event : onCreate");
        Utils.startForegroundWithNotification(this, getApplicationContext());
        // The application context is kept rather than the service, so the static field does not
        // hold the service object itself.
        mContext = getApplicationContext();
        // The limit is stored as text; the default string applies when nothing is stored.
        SOCIAL_DISTANCING_LIMIT = Double.parseDouble(Utils.getSharedPreferencesValue(Utils.getContext(), "Social Distancing Limit", "1.8288"));
        // Must run before mSampleInterLength is taken below, because it may replace
        // mSampleInterval with an array of another length.
        getSampleIntervalFromSharedPreferences();
        // ScanTime is used as seconds for scanner delays and as a count of range callbacks in
        // alwaysCheckForClear.
        ScanTime = Utils.getSharedPreferencesValue(Utils.getContext(), "Scan Period", 120);
        Log.d(TAG, "onCreate: clear_variable=" + clear_variable);
        // With the default list this is 8. Every later index into mSampleInterval is bounded by
        // it.
        mSampleInterLength = mSampleInterval.length;
        mDeviceIdleDetector = Utils.getSharedPreferencesValue(Utils.getContext(), "Device Idle Feature");
        DEVICE_STATE_DETECTION_INTERVAL = Util.getSharedPreferencesValue(Utils.getContext(), "Detect Device Idle Interval", 2);
        // The setting is stored in minutes and converted to milliseconds in place, e.g. 2 becomes
        // 2 * 60 * 1000 = 120000.
        DEVICE_STATE_DETECTION_INTERVAL = DEVICE_STATE_DETECTION_INTERVAL * 60 * 1000;
        Log.d(TAG, "onCreate: mDeviceIdleFeature=" + mDeviceIdleDetector + "interval" + DEVICE_STATE_DETECTION_INTERVAL);
        clearDeviceListInLaunch = Utils.getSharedPreferencesValue(Utils.getContext(), "Clear All Event");
        mAveragingTime = Utils.getSharedPreferencesValue(Utils.getContext(), "Response time for Beacons distance", 30);
        Log.d(TAG, "onCreate: clearDeviceListInLaunch=" + clearDeviceListInLaunch);
        Log.d(TAG, "mSampleInterLength " + mSampleInterLength + "mAveragingTime=" + mAveragingTime);

        //Getting current interval value of averaging.
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        // The running-average filter keeps samples this many seconds old, e.g. 30 becomes 30000
        // ms. Both settings are static and take effect for the ranging started later in
        // startScanningMethod.
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(mAveragingTime * 1000);//covert to ms
        // A run that follows a Bluetooth-triggered restart clears that flag and starts scanning
        // after 30 seconds; any other start waits 60 seconds. onDestroy can cancel the delayed
        // task through mStartHandler.
        if (!Utils.isServiceRestartedWhenBTOn()) {
            mStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanningMethod();
                }
            }, 60 * 1000);
        } else {
            Utils.serviceReStartedWhenBtOn(false);
            mStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanningMethod();
                }
            }, 30 * 1000);
        }
        // Reset so that Bluetooth-off notifications are shown during this run.
        mIsServiceRequestedToStop = false;
    }

    /**
     * Runs once, from the delayed task posted in onCreate. It sets up everything the other methods
     * use: beacon ranging, receivers, mHandler, the static maps, the LiveData observer and idle
     * detection. onDestroy treats a non-null mBeaconManager as the sign that this method ran.
     */
    private void startScanningMethod() {
        Log.d(TAG, "startScanningMethod: called");
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // Ranging region matching the transmitter identifiers; bind may connect at once and range it
        mRegion = new Region("myRangingUniqueId", null, mTransmitterIdentifier_ID2, mTransmitterIdentifier_ID3);
        // bind leads to onBeaconServiceConnect, which installs the range notifier and starts
        // ranging mRegion.
        mBeaconManager.bind(this);
        Log.d(TAG, "own device serial number " + DeviceSerialNumberHelper.getDeviceSerialNumber());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null receiver reads the sticky battery intent once without registering anything. The
        // charging flag set from it makes the range notifier ignore every result until power is
        // disconnected.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only BATTERY_STATUS_CHARGING counts; a device on power whose battery reports full has a
        // different status and keeps monitoring.
        boolean isCharging = (chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING);
        Log.d(TAG, "---isCharging " + isCharging);
        showToast("Device charging " + isCharging);
        stopAllThreadBatteryIsCharging = isCharging;
        if (isCharging) {
            sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring will not start when device is in charging", "Power Connected");
        }
        /*
         * Verify the bluetooth status as soon the application launch
         */
        verifyBluetooth();
        /* Register for broadcasts on BluetoothAdapter state change */
        IntentFilter bt_filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothOnOffReceiver, bt_filter);

        //register stop service broadcast
        IntentFilter stopServiceFilter = new IntentFilter();
        stopServiceFilter.addAction("com.honeywell.intent.action.stopservice.socialdistancing");
        // Registered as not exported, so only this app's broadcasts reach the stop receiver; the
        // Bluetooth and power receivers use the default registration.
        registerReceiver(stopService, stopServiceFilter, RECEIVER_NOT_EXPORTED);

        // Start listening for power connected/disconnected events
        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mBatteryStateReceiver, powerFilter);

        //Creating a handler instance
        mHandler = new Handler();

        // Read here, before the maps are created, and cleared at the end of this method, so only
        // the first start after such a request discards stored devices.
        boolean isServiceStartFromFMD = Utils.isServiceStartedFromFMD();
        Log.d(TAG, "Service Started from FMD " + isServiceStartFromFMD);
        //Creating a Device list when the service is created first time.
        mDetectedDeviceList = new HashMap<>();
        mDeviceAndUUIDList = new HashMap<>();
        //Creating a new instance for storing the device list for clear all events.
        mDetectedDeviceClearList = new HashMap<>();
        //Create a device running thread list
        mDetectedDeviceRunnableThread = new HashMap<>();
        //Create a scanner thread.
        mDetectedDeviceScannerThread = new HashMap<>();
        //Creating a new instance for per device thread status.
        mDeviceRunning = new HashMap<>();
        // Snapshot of the adapter state, used for the launch decision below.
        boolean bluetoothStatus = bluetoothAdapter.isEnabled();
        boolean isServiceReStartedWhenBtOn = Utils.getSharedPreferencesValue(Utils.getContext(), "Service Restarted When BT on");
        // Alerts are kept when neither the clear-all setting nor the FMD start asked for a reset,
        // or when this run follows a Bluetooth-triggered restart. Keeping them means restoring the
        // saved list and restarting each device's timer. Nothing is restored while charging or
        // with Bluetooth off; those cases only send a status event.
        if ((!clearDeviceListInLaunch && !isServiceStartFromFMD) || isServiceReStartedWhenBtOn) {//alerts are retained.
            if (!isCharging) {
                if (bluetoothStatus) {
                    if (!isServiceReStartedWhenBtOn) {
                        // Skipped after a Bluetooth-triggered restart, because the Bluetooth
                        // receiver of the previous run already sent a resumed event before
                        // stopping.
                        sendProximityEvent("Proximity Monitoring Restarted", "Proximity Monitoring started/restarted, alerts retained", "Service Started/Restarted");
                    }
                    startMonotoringFromStoredValueInLaunch();
                } else {//bluetooth status is off by user
                    if (bluetoothStatus) {
                        if (!isServiceReStartedWhenBtOn) {
                            sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring scheduled to start/restart with alerts retained once Bluetooth Enables", "Location OFF");
                        }
                    } else {//bluetooth status is off by user
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring scheduled to start/restart with alerts retained once Bluetooth Enables", "Bluetooth OFF");
                    }
                }
            }
        } else {//all alerts are cleared.
            // In this path the maps stay empty, and posting the empty list below lets the observer
            // overwrite the saved devices.
            if (!isCharging) {
                if (bluetoothStatus) {
                    sendProximityEvent("Proximity Monitoring Started", "Proximity Monitoring started/restarted, all alerts cleared", "Service Started/Restarted");
                } else {//bluetooth status is off by user
                    if (bluetoothStatus) {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring scheduled to start/restart with all alerts cleared once Bluetooth Enables", "Location OFF");
                    } else {//bluetooth status is off by user
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring scheduled to start/restart with all alerts cleared once Bluetooth Enables", "Bluetooth OFF");
                    }
                }
            }
        }
        if (isServiceStartFromFMD) {
            Utils.serviceStartedFromFMD(false);
        }
        //reset service is ReStarted When BtOn
        Utils.setSharedPreferencesValue(Utils.getContext(), "Service Restarted When BT on", false);

        //Instantiate observable with String
        mObserveDetectedDeviceList = new MutableLiveData<>();
        // Saves the posted map to shared preferences on every change. The Bluetooth-off branch
        // removes this observer, so the list saved at that moment is what a later restore reads.
        mObserver = new Observer<HashMap<String, Integer>>() {
            @Override
            public void onChanged(HashMap<String, Integer> map) {
                Log.d(TAG, "observeForever onChanged mObserveDetectedDeviceList size" + map.size());
                //save current device list to shared preferences.
                Utils.saveDeviceList(getApplicationContext(), mObserveDetectedDeviceList.getValue());
            }
        };
        // observeForever needs no lifecycle owner, so the observer stays until it is removed in
        // onDestroy or on Bluetooth off. It must be called on the main thread, which holds because
        // this runs from mStartHandler.
        mObserveDetectedDeviceList.observeForever(mObserver);
        // The first post carries the restored or the empty map, so the stored list is rewritten
        // right after launch.
        mObserveDetectedDeviceList.postValue(mDetectedDeviceList);

        // Idle detection runs only when it is enabled in settings and a gravity sensor exists;
        // otherwise no sensor listener or periodic task is set up here.
        if (mDeviceIdleDetector && Utils.isGravitySensorAvailable()) { //Activate device idle Detector.
            Log.d(TAG, "onCreate: mDeviceIdleDetector");
            mDeviceDetectHandler = new Handler();
            // Counters and previous readings start fresh, so the first interval is judged only on
            // new samples. The zero previous values make the first gravity sample count as motion.
            hitIdle = 0;
            hitMotion = 0;
            mPrevDeviceState = 1;
            mPrevGravityXValue = 0;
            mPrevGravityYValue = 0;
            mPrevGravityZValue = 0;
            // Reposts itself after each check, so the check repeats every
            // DEVICE_STATE_DETECTION_INTERVAL until stopRepeatingTask removes it.
            mDeviceDetectHandlerTask = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: device idle feature");
                    checkDeviceState();
                    mDeviceDetectHandler.postDelayed(mDeviceDetectHandlerTask, DEVICE_STATE_DETECTION_INTERVAL);
                }
            };
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            // Requested with the wake-up flag; getDefaultSensor returns null when the device has
            // no sensor of that type.
            mRmdSensor = mSensorManager.getDefaultSensor(TYPE_MOTION_RELATIVE_DETECTOR, true);
            mSensorManager.registerListener(gravitySensorListener, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(RmdSensorListener, mRmdSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // The first check runs one interval after this call, not at once.
            startRepeatingTask();
        }
    }

    /**
     * Re-arms the clear-all countdown only when devices remain. With an empty list, clear_variable
     * keeps its value, so a countdown already at -1 sends no new clear-all.
     */
    private void resetClearAllVariable() {
        if (mDetectedDeviceList != null && !mDetectedDeviceList.isEmpty()) {
            clear_variable = ScanTime;
        }
    }

    /**
     * Rebuilds per-device timers from the saved list. A stored -k means the k-th wait is pending,
     * so a DeviceRunnable is posted with a delay of mSampleInterval[k-1], or the last entry once k
     * reaches the list length. A positive value starts a scanner instead, and 0 starts nothing.
     * For example, -2 with the default list posts after 60 seconds.
     */
    private void startMonotoringFromStoredValueInLaunch() {
        Log.d(TAG, "startMonotoringFromStoredValueInLaunch");
        // The map is replaced, not merged, so entries added since the last save are dropped.
        mDetectedDeviceList = Utils.restoreDeviceList(getApplicationContext());
        // Called after the restore, so the countdown is armed only if the saved list has entries.
        resetClearAllVariable();
        mDetectedDeviceList.entrySet().forEach((entry) -> {
            int event = entry.getValue();
            /* Add the newly detected device in clear list */
            mDetectedDeviceClearList.put(entry.getKey(), 0);
            if (event < 0) {
                event = Math.abs(event);
                if (event < mSampleInterLength) {
                    startThreadForDevice(entry.getKey(), mSampleInterval[(event - 1)] * 1000);
                } else if (event >= mSampleInterLength) {
                    startThreadForDevice(entry.getKey(), mSampleInterval[(mSampleInterLength - 1)] * 1000);
                }
            } else if (event > 0) {
                startThreadForScanning(entry.getKey(), mCurrentInstance);
            }
        });
    }

    private void startMonotoringFromStoredValue() {
        /* Restore the devices present in close proximity before close the app */
        mDetectedDeviceList = Utils.restoreDeviceList(getApplicationContext());
        mDetectedDeviceList.entrySet().forEach((entry) -> {
            boolean deviceRunning = false;
            //Check if this device is already part of running list
            if (mDeviceRunning != null && mDeviceRunning.containsKey(entry.getKey())) {
                deviceRunning = mDeviceRunning.get(entry.getKey());
                Log.d(TAG, "--- startMonotoringFromStoredValue Device " + entry.getKey() + " in running list " + deviceRunning + " event " + entry.getValue());
            }
            int event = entry.getValue();
            if (event < 0) {
                event = Math.abs(event);
                if (event < mSampleInterLength) {
                    if (!deviceRunning) {
                        Log.d(TAG, "--- startThreadForDevice " + entry.getKey() + " event " + event);
                        startThreadForDevice(entry.getKey(), mSampleInterval[(event - 1)] * 1000);
                    }
                } else if (event >= mSampleInterLength) {
                    if (!deviceRunning) {
                        Log.d(TAG, "--- startThreadForDevice> " + entry.getKey() + " event " + event);
                        startThreadForDevice(entry.getKey(), mSampleInterval[(mSampleInterLength - 1)] * 1000);
                    }
                }
            } else if (event > 0) {
                if (!deviceRunning) {
                    Log.d(TAG, "--- start DeviceScanner " + entry.getKey() + " event " + event);
                    startThreadForScanning(entry.getKey(), mCurrentInstance);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "lifecycle event : onDestroy");
        // Cancels the delayed start first, so a service destroyed within the startup delay never
        // begins scanning.
        mStartHandler.removeCallbacksAndMessages(null);
        // Destroyed before the delayed startScanningMethod ran, there is no scanning to stop and no list to save
        if (mBeaconManager != null) {
            mObserveDetectedDeviceList.removeObserver(mObserver);
            //save current device list to shared preferences.
            Utils.saveDeviceList(getApplicationContext(), mDetectedDeviceList);
            //Background service is killed, so current instance is no more a running so increment instane
            mCurrentInstance++;
            // Removes every callback on mHandler, which covers all pending DeviceRunnable and
            // DeviceScanner tasks.
            stopAllRunningThread();
            stopRepeatingTask();
            if (stopService != null) {
                unregisterReceiver(stopService);
            }
            if (mBluetoothOnOffReceiver != null) {
                unregisterReceiver(mBluetoothOnOffReceiver);
            }
            unregisterReceiver(mBatteryStateReceiver);
        }
        // Sensor listeners are unregistered outside the mBeaconManager check; mSensorManager stays
        // null when idle detection was never set up.
        if (gravitySensorListener != null && mSensorManager != null) {
            mSensorManager.unregisterListener(gravitySensorListener);
        }
        if (RmdSensorListener != null && mSensorManager != null) {
            mSensorManager.unregisterListener(RmdSensorListener);
        }
        // When a restart was requested, the flag is cleared and the service is started again
        // before the base class finishes destroying this one.
        if (Utils.isServiceHasToBeRestartedFromFMD()) {
            Utils.serviceHasToBeReStartedFromFMD(false);
            Utils.startForeGroundService(getApplicationContext());
        }
        super.onDestroy();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "lifecycle event : onStart");
        super.onStart(intent, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "lifecycle event : onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "lifecycle event : onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "lifecycle event : onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "lifecycle event : onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "lifecycle event : onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "lifecycle event : onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reads the recurrence delays as a brace-wrapped, comma-separated string, e.g. {30,60,120}
     * gives [30, 60, 120]. A value that fails to parse, such as one with spaces after the commas,
     * or "{}", falls back to mDefaultSampleInterval. An empty string, or one without both braces,
     * leaves mSampleInterval unchanged.
     */
    private void getSampleIntervalFromSharedPreferences() {
        Log.d(TAG, "getSampleIntervalFromSharedPreferences: entered");
        String string = Utils.getSharedPreferencesValue(Utils.getContext(), "Scan Interval", BRACE_LEFT + "30,60,120,300,600,1800,3600,7200" + BRACE_RIGHT);
        if (!string.isEmpty()) {
            if (string.startsWith(BRACE_LEFT) && string.endsWith(BRACE_RIGHT)) {
                String sampleString = string.substring(1, string.length() - 1);
                Log.d(TAG, "getSampleIntervalFromSharedPreferences: sampleString=" + sampleString);
                try {
                    // A NumberFormatException from a single bad entry abandons the whole list, so
                    // a partial list is never used.
                    List<Integer> list = Stream.of(sampleString.split(COMMA)).map(Integer::parseInt).collect(Collectors.toList());
                    mSampleInterval = list.stream().mapToInt(i -> i).toArray();
                } catch (Exception e) {
                    Log.d(TAG, "getSampleIntervalFromSharedPreferences: exception e=" + e.getCause());
                    mSampleInterval = mDefaultSampleInterval;
                }
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        /*
         * Remove any previously added notifies.
         */
        mBeaconManager.removeAllRangeNotifiers();
        // Called by AltBeacon for each ranging cycle with the beacons seen in mRegion. The body
        // updates per-device events, then ages the clear list once per call and may send the
        // clear-all event.
        mBeaconManager.addRangeNotifier((beacons, region) -> {
            boolean isOutOfRangeBeaconReceived = false;
            // While charging, the whole callback returns before any counter changes, so neither
            // the clear timers nor the clear-all countdown advance.
            if (stopAllThreadBatteryIsCharging) {
                return;
            }
            if (beacons.size() > 0) {
                Iterator<Beacon> iterator = beacons.iterator();
                while (iterator.hasNext()) {
                    Beacon beacon = iterator.next();
                    // The device id is the first beacon identifier converted from hex to text;
                    // every map in this class is keyed by this string.
                    String deviceId = DeviceSerialNumberHelper.convertHexToString(beacon.getId1().toString());
                    // A beacon at or within the limit resets the clear-all countdown and this
                    // device's clear counter. Beacons beyond the limit lower the countdown by at
                    // most one extra step per callback, however many there are.
                    if (beacon.getDistance() <= SOCIAL_DISTANCING_LIMIT) {
                        clear_variable = ScanTime;
                        if (mDetectedDeviceList.containsKey(deviceId)) {
                            // Event values: -k means a wait for the next check is pending, and the
                            // notifier does nothing for that device. A positive k from 1 to
                            // mSampleInterLength sends the k-th recurrence. Above that range, only
                            // the timer restarts and no event is sent; 0 matches neither branch.
                            int event = mDetectedDeviceList.get(deviceId);
                            if (event > 0 && event <= mSampleInterLength) {
                                // With the default list, event 1 reports a 0.50-minute interval,
                                // stores -2 and waits 60 seconds before the next check.
                                recurringProximityDetected(deviceId, event, beacon.getDistance());
                            } else if (event >= 0 && event > mSampleInterLength) {
                                recurringProximityDetectedLastEvent(deviceId, event);
                            }
                        } else {
                            // A new device gets event -1, a fresh occurrence id and a first wait
                            // of mSampleInterval[0] seconds.
                            proximityDetected(deviceId, beacon.getDistance());
                        }
                        // Zero restarts the device's clear counter. It also adds the device if it
                        // is absent, which starts its clear timer.
                        mDetectedDeviceClearList.put(deviceId, 0);
                    } else {
                        if (isOutOfRangeBeaconReceived == false) {
                            if (clear_variable > 0) {
                                clear_variable--;
                            }
                            isOutOfRangeBeaconReceived = true;
                        }
                    }
                }
            }
            // Counters age only while Bluetooth and location are not flagged off. With a beacon
            // out of range, the countdown can therefore fall by two per callback, one step here
            // and one above.
            if (!(stopAllThreadLocationServiceIsOFF || stopAllThreadBluetoothIsOFF)) {
                if (clear_variable > 0) {
                    clear_variable--;
                }
                // Runs on every callback, so ScanTime there counts callbacks rather than seconds.
                alwaysCheckForClear();
            }
            // Clear-all needs the countdown at exactly zero and an empty list, so it waits until
            // alwaysCheckForClear has removed every device. Setting -1 then stops further
            // decrements and repeats.
            if (clear_variable == 0 && mDetectedDeviceList.isEmpty()) {
                sendClearAllDevices();
                clear_variable = -1;
            }
        });
        try {
            /*  Tell the consumer to start looking for beacons that match the passed in specification  */
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException in call startRangingBeaconsInRegion " + e.toString());
            // On failure, ranging is not started and the user is told through a notification.
            Utils.showNotification(getResources().getString(R.string.scanning_fail_title), getResources().getString(R.string.scanning_fail_msg), FMDConstants.ScanningFail);
        }
    }

    /**
     * Advances each device's clear counter by one per call. When a device's count, read before
     * this increment, reaches ScanTime, its pending recurrence and scanner tasks are removed from
     * mHandler and clearDevice sends the clear event. With ScanTime 120, a device last seen in
     * range is cleared on the 121st call without a sighting.
     */
    private void alwaysCheckForClear() {
        try {
            mDetectedDeviceClearList.entrySet().forEach((entry) -> {
                String id = entry.getKey();
                int count = entry.getValue();
                // The updated count is stored before the threshold test, which uses the earlier
                // value.
                mDetectedDeviceClearList.put(id, count + 1);
                if (count >= ScanTime) {
                    mDetectedDeviceClearList.remove(id);
                    DeviceRunnable deviceRunnable = mDetectedDeviceRunnableThread.get(id);
                    if (deviceRunnable != null) {
                        // Removing the stored task keeps a pending recurrence from running after
                        // the clear.
                        mHandler.removeCallbacks(deviceRunnable);
                    }
                    DeviceScanner deviceScanner = mDetectedDeviceScannerThread.get(id);
                    if(deviceScanner != null){
                        mHandler.removeCallbacks(deviceScanner);
                    }
                    // Passes the current instance, so the instance check in clearDevice lets the
                    // clear go ahead.
                    clearDevice(id, mCurrentInstance);
                }
            });
        } catch (Exception ex) {
            // Errors during the pass are only logged; counters already updated in this pass keep
            // their new values.
            Log.d(TAG, " ------------ ex " + ex.toString() + ex.getMessage() + ex.getCause());
        }
    }

    /*
     * This function will be used to clear all the running thread else it runs forever.
     */
    private void stopAllRunningThread() {
        // Removes every callback and message on mHandler at once. The per-device task maps keep
        // their references to the removed tasks.
        mHandler.removeCallbacksAndMessages(null);
    }


    /*
     * Method is used to notify the Rule Engine about device in close proximity, generating event
     */
    private void proximityDetected(final String id, final double distance) {
        Log.d(TAG, "--- ProximityDetected " + id);
        // The distance is formatted with at most three decimals, e.g. 1.23456 becomes 1.235.
        String distanceStr = df.format(distance);
        distanceStr = QUOTES + distanceStr + QUOTES;
        /*
         *  Update the device list with the device name
         */
        mDetectedDeviceList.put(id, -1);
        // The -1 stored just above marks the first wait as pending, so the range notifier ignores
        // the device until that value turns positive.
        mObserveDetectedDeviceList.postValue(mDetectedDeviceList);
        // A new occurrence id is created for every first detection, replacing any id left from an
        // earlier encounter.
        String UUIDString = UUID.randomUUID().toString();
        mDeviceAndUUIDList.put(id, UUIDString);
        int totalLength = id.length();
        int splitPoint = Math.max(0, totalLength - 10);
        String partA = id.substring(0, splitPoint);
        String partB = id.substring(splitPoint, totalLength);
        if (partA.equalsIgnoreCase("EEE71G")) {
            partA = "EDA71_G";
        }
        String finalString = partA + partB;
        finalString = finalString.toUpperCase();
        finalString = QUOTES + finalString + QUOTES;
        String event_name = QUOTES + "Proximity Detected" + QUOTES;
        String proximity_msg = QUOTES + "Device approach detected" + QUOTES;
        String event_data = createEventAndValueData(QUOTES + UUIDString + QUOTES, event_name, finalString, proximity_msg, distanceStr);
        Bundle data = new Bundle();
        data.putString("CLOUD_EVENT_NAME", "Proximity Detected");
        data.putString("CLOUD_EVENT_VALUE", event_data);
        Intent bt_intent = new Intent(PROXIMITY_DETECTED);
        bt_intent.putExtras(data);
        // Sent through the service's own context, unlike the static clear path.
        sendBroadcast(bt_intent);
        showToast("Social distancing not followed. Close Proximity detected with device " + id);
        /* Start the thread after the call back is sent to Rule engine */
        startThreadForDevice(id, (mSampleInterval[0]) * 1000);
    }

    /**
     * Handles a sighting while the device's counter is a positive event. It reports
     * mSampleInterval[event-1] in minutes, stores -(event+1) and schedules the next check. When
     * event equals the list length, the index stays at the last entry: with the 8 defaults, event
     * 8 reports 120.00 minutes and waits 7200 seconds.
     */
    private void recurringProximityDetected(final String id, final int event, final double distance) {
        int msNextEvent = event;
        // The caller passes event from 1 to mSampleInterLength, so event - 1 stays a valid index.
        float minutes = mSampleInterval[event - 1] / 60f;
        if (event == mSampleInterLength) {
            msNextEvent = mSampleInterLength - 1;
            minutes = mSampleInterval[msNextEvent] / 60f;
        }
        String minuteStr = String.format("%.2f", minutes);
        String distanceStr = df.format(distance);
        distanceStr = QUOTES + distanceStr + QUOTES;
        Log.d(TAG, "--- recurringProximityDetected " + id + " event " + event + " next Interval " + mSampleInterval[msNextEvent]);
        /*
         *  As we found the same device, update the device event in Map
         */
        mDetectedDeviceList.put(id, -(event + 1));
        // Stored negative again, so the notifier ignores the device until the next wait ends.
        mObserveDetectedDeviceList.postValue(mDetectedDeviceList);
        String UUIDString;
        if (mDeviceAndUUIDList.containsKey(id)) {
            UUIDString = mDeviceAndUUIDList.get(id);
        } else {
            // A restored device may lack an occurrence id; one is created and kept so later events
            // share it.
            UUIDString = UUID.randomUUID().toString();
            mDeviceAndUUIDList.put(id, UUIDString);
        }
        int totalLength = id.length();
        int splitPoint = Math.max(0, totalLength - 10);
        String partA = id.substring(0, splitPoint);
        String partB = id.substring(splitPoint, totalLength);
        if (partA.equalsIgnoreCase("EEE71G")) {
            partA = "EDA71_G";
        }
        String finalString = partA + partB;
        finalString = finalString.toUpperCase();
        String proximity_msg = QUOTES + "Device proximity recurrence ( found " + event + " instance of recurrence, " + "with detection interval of " + minuteStr + " minute ) " + QUOTES;
        String values = QUOTES + finalString + QUOTES;
        String event_name = QUOTES + "Proximity Recurrence" + QUOTES;
        // The count and the interval are sent as JSON strings, not numbers.
        String instance = QUOTES + event + QUOTES;
        String cycle = QUOTES + minuteStr + QUOTES;
        String event_data = createEventAndValueData(QUOTES + UUIDString + QUOTES, event_name, values, proximity_msg, instance, cycle, distanceStr);
        Bundle data = new Bundle();
        data.putString("CLOUD_EVENT_NAME", "Proximity Recurrence");
        data.putString("CLOUD_EVENT_VALUE", event_data);
        String notify_msg = "Another device ( " + id + " ) " + "proximity recurrence ( " + event + " instance, " + "with detection interval of " + minuteStr + " minute )";
        Log.d(TAG, notify_msg);
        Intent bt_intent = new Intent(PROXIMITY_RECURRENCE);
        bt_intent.putExtras(data);
        sendBroadcast(bt_intent);
        showToast("Social distancing not followed . Close Proximity detected with : " + id + " again for " + event + " times. " + minuteStr + " minute after previous detection");
        /* Start the thread after the call back is sent to Rule engine */
        startThreadForDevice(id, mSampleInterval[msNextEvent] * 1000);
    }

    /**
     * Beyond the end of the list no event is broadcast, but the counter still grows, e.g. 9
     * becomes -10, and the last interval keeps repeating.
     */
    private void recurringProximityDetectedLastEvent(final String id, final int event) {
        Log.d(TAG, "--- recurringProximityDetectedLastEvent" + id + " event " + event);
        showToast("Close Proximity detected with " + id + " again for " + event + " times. " + "No more intent sent to Rule Engine," + "but continued tracking with last interval of " + String.format("%.2f", mSampleInterval[(mSampleInterLength - 1)] / 60f ) + " min");
        mDetectedDeviceList.put(id, -(event + 1));
        mObserveDetectedDeviceList.postValue(mDetectedDeviceList);
        startThreadForDevice(id, mSampleInterval[mSampleInterLength - 1] * 1000);
    }

    /**
     * Method is used to notify the Rule Engine about Proximity Monitoring Service Started/Stopped
     */
    private void sendProximityEvent(final String eventName, final String eventMsg, final String eventValue){
        Log.d(TAG, "Event Name : " + eventName + " , Event Value : " + eventMsg + " , Event Msg : " + eventValue);
        showToast("Event Name : " + eventName + " , Event Value : " + eventMsg + " , Event Msg : " + eventValue);
        String proximity_msg= QUOTES+eventValue+QUOTES;
        String event_name= QUOTES+eventName+QUOTES;
        // The builder places this method's third argument under Value and its second under
        // message; the name extra is sent without quotes.
        String event_data = createEventAndValueData(event_name,proximity_msg,QUOTES+eventMsg+QUOTES);
        Bundle data = new Bundle();
        data.putString("CLOUD_EVENT_NAME",eventName);
        data.putString("CLOUD_EVENT_VALUE", event_data);
        Intent bt_intent = new Intent(PROXIMITY_GENERIC_EVENT);
        bt_intent.putExtras(data);
        // All generic status events share one action; receivers tell them apart by
        // CLOUD_EVENT_NAME.
        sendBroadcast(bt_intent);
    }

    /*
     *  A runnable thread to update the device removing process.
     *  When same devices are detected only the corresponding device details will be updated
     *  When device out of range for a ScanTime it will be removed from the list
     */
    private void startThreadForDevice(String device, int delay){
        // Each post records the runnable under the device id, replacing any earlier reference;
        // only the recorded runnable is cancelled by alwaysCheckForClear. The delay is in
        // milliseconds.
        DeviceRunnable deviceRunnable = new DeviceRunnable(device, delay, mCurrentInstance);
        mDetectedDeviceRunnableThread.put(device,deviceRunnable);
        mHandler.postDelayed(deviceRunnable, delay);
    }

    /*
     *  Checks the bluetooth state at launch and reports when it is off.
     */
    private void verifyBluetooth() {
        boolean isBluetoothEnabled = bluetoothAdapter.isEnabled();
        // The flag stops the counters in the range callback from aging while Bluetooth is off.
        stopAllThreadBluetoothIsOFF = !isBluetoothEnabled;
        Log.d(TAG, "verifyBluetooth is bluetooth Enabled: " + isBluetoothEnabled);
        Utils.dismissNotification(FMDConstants.BtOffNotifyIdSD);
        if (!isBluetoothEnabled) {
            // Records that Bluetooth was off at launch, so the first switch-on only reports a
            // start instead of restarting the service.
            bluetoothOffInLaunch = true;
            if (!mIsServiceRequestedToStop) {
                Utils.showNotification(getResources().getString(R.string.bt_off_notification_title_SD), getResources().getString(R.string.bt_off_notification_text_in_launch), FMDConstants.BtOffNotifyIdSD);
            }
            if (stopAllThreadBatteryIsCharging) {
                sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Bluetooth Enabled when Power unplugged in order to start", "Bluetooth OFF/Power Connected");
            } else {
                sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Bluetooth Enabled in order to start", "Bluetooth OFF");
            }
        }
    }

    /*
     *  Checks the Location state at launch and reports when it is off.
     */
    private void verifyLocation() {
        boolean isLocEnabled = isLocationEnabled();
        stopAllThreadLocationServiceIsOFF = !isLocEnabled;
        Log.d(TAG, "verifyLocation isLocationEnabled: " + isLocEnabled);
        Utils.dismissNotification(FMDConstants.LocationOffNotifyIdSD);
        if (!isLocEnabled) {
            locationOffInLaunch = true;
            Log.d(TAG, "verifyLocation: show Location Notification");
            Utils.showNotification(getResources().getString(R.string.Location_disabled_title), getResources().getString(R.string.Location_disabled_text_in_launch), FMDConstants.LocationOffNotifyIdSD);
            if (stopAllThreadBatteryIsCharging) {
                sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Location Enabled when power is unplugged in order to start", "Location OFF/Power Connected");
            } else {
                sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Location Enabled in order to start", "Location OFF");
            }
        }
    }

    /*
     *  A receiver to receive the bluetooth on/off event for updating the device removing process
     *  When bluetooth off then remove all threads
     *  When bluetooth on then start evaluating from existed data's.
     */
    private final BroadcastReceiver mBluetoothOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "mBluetoothOnOffReceiver " + intent.getAction() + " state " + bluetoothAdapter.getState() + " enabled " + bluetoothAdapter.isEnabled());
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only the settled ON and OFF states are handled; TURNING_ON and TURNING_OFF are
                // ignored, so each toggle is processed once in each direction.
                if ((bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) || (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)) {
                    verifyBluetoothAndSaveRestoreEvents();
                }
            }
        }
    };

    /*
     *  A receiver to receive the Location on/off event for updating the device removing process
     *  When Location off then remove all threads
     *  When Location on then start evaluating from existed data's.
     */
    private final BroadcastReceiver mLocationOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Log.d(TAG, "onReceive: android location providers changed");
                verifyLocationAndSaveRestoreEvents();
            }
        }
    };

    /**
     * Location is treated as always enabled.
     *
     * @return always true.
     */
    public boolean isLocationEnabled() {
        return true;
    }

    /**
     * Handles the two settled Bluetooth states. On enable, if Bluetooth was on at launch or has
     * been switched off since, it sets the restart flags, calls Utils.stopAllServices with the
     * flag that onDestroy reads to start the service again, restores timers and reports a resume.
     * If Bluetooth was off at launch and this is the first switch-on, only a start event is sent.
     * On disable, it saves the list, detaches the observer, cancels timers and drops clear
     * counters.
     */
    private void verifyBluetoothAndSaveRestoreEvents() {
        boolean isBluetoothEnabled = bluetoothAdapter.isEnabled();
        Log.d(TAG, "verifyBluetoothAndSaveRestoreEvents : isBluetoothEnabled: " + isBluetoothEnabled);
        Utils.dismissNotification(FMDConstants.BtOffNotifyIdSD);
        if (isBluetoothEnabled) {
            stopAllThreadBluetoothIsOFF = false;
            resetClearAllVariable();
            if (!bluetoothOffInLaunch) {
                Utils.serviceHasToBeReStartedFromFMD(true);
                Utils.serviceReStartedWhenBtOn(true);
                // The next launch reads this to keep alerts and skip the duplicate restart event,
                // then resets it to false.
                Utils.setSharedPreferencesValue(Utils.getContext(), "Service Restarted When BT on", true);
                Utils.stopAllServices(Utils.getContext());
                Utils.showNotification(getResources().getString(R.string.bt_ON_notification_title_SD), getResources().getString(R.string.bt_ON_notification_text_in_between), FMDConstants.BtOffNotifyIdSD);
                startMonotoringFromStoredValueInLaunch();
                // The observer was removed when Bluetooth went off; it is attached again only if
                // nothing observes now.
                if (!mObserveDetectedDeviceList.hasObservers() && mObserver != null) {
                    mObserveDetectedDeviceList.observeForever(mObserver);
                }
                if (stopAllThreadBatteryIsCharging) {
                    sendProximityEvent("Proximity Monitoring Not Resumed/Not Started", "Proximity Monitoring will resume/start once power is unplugged", "Bluetooth ON/Power Connected");
                } else {
                    sendProximityEvent("Proximity Monitoring Resumed","Proximity Monitoring Resumed", "Bluetooth ON");
                }
            } else { // when BT is ON in launch only.
                if (isLocationEnabled()) {
                    String message = "Proximity Monitoring Started";
                    if (stopAllThreadBatteryIsCharging ) {
                        message = "Proximity Monitoring Not Started";
                        sendProximityEvent(message, "Proximity Monitoring will start once power unplugged", "Bluetooth ON / Power Connected");
                    } else {
                        sendProximityEvent(message, message, "Bluetooth ON");
                    }
                } else {
                    if (stopAllThreadBatteryIsCharging ) {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs location to be enable and power unplugged", "Bluetooth ON/Location OFF/Power Connected");
                    } else {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs location to be enable", "Bluetooth ON/Location OFF");
                    }
                }
            }
        } else {
            if (mObserveDetectedDeviceList.hasObservers()) {
                mObserveDetectedDeviceList.removeObserver(mObserver);
            }
            stopAllThreadBluetoothIsOFF = true;
            // Cleared so that the next switch-on takes the restart path.
            bluetoothOffInLaunch = false;
            // Saves the map most recently posted to LiveData, before the timers stop.
            Utils.saveDeviceList(getApplicationContext(), mObserveDetectedDeviceList.getValue());
            if (!mIsServiceRequestedToStop) {
                Utils.showNotification(getResources().getString(R.string.bt_off_notification_title_SD), getResources().getString(R.string.bt_off_notification_text_in_between), FMDConstants.BtOffNotifyIdSD);
            }
            // With a fresh clear list, devices seen before Bluetooth went off start counting again
            // only once they are sighted or restored.
            mDetectedDeviceClearList = new HashMap<String, Integer>();
            // Cancels every pending recurrence and scanner task; the restore on switch-on rebuilds
            // them from the saved list.
            stopAllRunningThread();
            if (stopAllThreadBatteryIsCharging) {
                sendProximityEvent("Proximity  Monitoring Paused/Not Started", "Proximity Monitoring needs Bluetooth Enabled and Power unplugged", "Bluetooth OFF/Power Connected");
            } else {
                sendProximityEvent("Proximity  Monitoring Paused", "Proximity Monitoring needs Bluetooth Enabled", "Bluetooth OFF");
            }
        }
    }

    private void verifyLocationAndSaveRestoreEvents() {
        boolean isLocationEnabled = isLocationEnabled();
        Log.d(TAG, "verifyLocationAndSaveRestoreEvents : isLocationEnabled: " + isLocationEnabled);
        Utils.dismissNotification(FMDConstants.LocationOffNotifyIdSD);
        if (isLocationEnabled) {
            stopAllThreadLocationServiceIsOFF = false;
            resetClearAllVariable();
            if (!locationOffInLaunch) {
                if (bluetoothAdapter.isEnabled()) {
                    Utils.showNotification(getResources().getString(R.string.Location_Enabled_title), getResources().getString(R.string.Location_enabled_text_in_between), FMDConstants.LocationOffNotifyIdSD);
                    startMonotoringFromStoredValueInLaunch();
                    if (!mObserveDetectedDeviceList.hasObservers() && mObserver != null) {
                        mObserveDetectedDeviceList.observeForever(mObserver);
                    }
                    if (stopAllThreadBatteryIsCharging) {
                        sendProximityEvent("Proximity Monitoring not Resumed/started", "Proximity Monitoring will Resume/start once power is unplugged", "Location ON/Power Connected");
                    } else {
                        sendProximityEvent("Proximity Monitoring Resumed","Proximity Monitoring Resumed", "Location ON");
                    }
                } else {
                    Utils.showNotification(getResources().getString(R.string.Location_Enabled_title), getResources().getString(R.string.Location_enabled_bluetooth_off_text_in_between),
                            FMDConstants.LocationOffNotifyIdSD);
                    if (stopAllThreadBatteryIsCharging) {
                        sendProximityEvent("Proximity  Monitoring Paused/Not Sarted", "Proximity Monitoring needs Bluetooth to resume once power is unplugged", "Location ON / Bluetooth OFF / Power Connected");
                    } else {
                        sendProximityEvent("Proximity  Monitoring Paused", "Proximity Monitoring needs Bluetooth to resume", "Location ON / Bluetooth OFF");
                    }
                }
            } else { // when Location is ON in launch only.
                if (bluetoothAdapter.isEnabled()) {
                    String message = "Proximity Monitoring Started";
                    if (stopAllThreadBatteryIsCharging) {
                        message = "Proximity Monitoring Not Started";
                        sendProximityEvent(message, "Proximity Monitoring will start once power is unplugged", "Location ON/Power Connected");
                    } else {
                        sendProximityEvent("Proximity Monitoring Start", message, "Location ON");
                    }
                } else {
                    if (stopAllThreadBatteryIsCharging) {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Bluetooth to be enable once power unplugged", "Location ON / Bluetooth OFF /Power Connected");
                    } else {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring needs Bluetooth to be enable", "Location ON / Bluetooth OFF");
                    }
                }
            }
        } else {
            if (mObserveDetectedDeviceList.hasObservers()) {
                mObserveDetectedDeviceList.removeObserver(mObserver);
            }
            locationOffInLaunch = false;
            stopAllThreadLocationServiceIsOFF = true;
            Utils.saveDeviceList(getApplicationContext(), mObserveDetectedDeviceList.getValue());
            Utils.showNotification(getResources().getString(R.string.Location_disabled_title), getResources().getString(R.string.Location_disabled_text_in_between),
                    FMDConstants.LocationOffNotifyIdSD);
            mDetectedDeviceClearList = new HashMap<String, Integer>();
            stopAllRunningThread();
            if (stopAllThreadBatteryIsCharging) {
                sendProximityEvent("Proximity  Monitoring Paused/Not started", "Proximity Monitoring needs Location Enabled once power is unplugged", "Location OFF/Power Connected");
            } else {
                sendProximityEvent("Proximity  Monitoring Paused", "Proximity Monitoring needs Location Enabled", "Location OFF");
            }
        }
    }

    /**
     * Power connected stops monitoring. The stored instance rises so work tied to the earlier
     * instance stops in clearDevice, the charging flag makes the range callback return early, and
     * all mHandler tasks are cancelled. Power disconnected starts over with empty maps rather than
     * restoring the saved list.
     */
    private final BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than POWER_CONNECTED is handled as a disconnect; the filter
            // registers only these two actions.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.d(TAG, "--- The device is charging");
                showToast("Device is charging");
                //Increment the instance so pending tasks of the earlier instance terminate
                mCurrentInstance++;
                Utils.setSharedPreferencesValue(Utils.getContext(), "current instance sd", mCurrentInstance);
                stopAllThreadBatteryIsCharging = true;
                stopAllRunningThread();
                sendProximityEvent("Proximity Monitoring Stopped","Device charging, Proximity Monitoring  all events cleared","Power Connected");
            } else {
                Log.d(TAG, "--- The device is not charging");
                showToast("Device is not charging");
                // Called while the old list still exists, so the countdown is armed whenever
                // devices were present. With the list empty afterwards, the countdown's end sends
                // a clear-all.
                resetClearAllVariable();
                // Fresh maps drop every device and every task reference; the LiveData value is
                // updated only in the branch below.
                mDetectedDeviceList = new HashMap<String, Integer>();
                mDeviceAndUUIDList = new HashMap<String, String>();
                mDetectedDeviceClearList = new HashMap<String, Integer>();
                mDetectedDeviceRunnableThread = new HashMap<String, DeviceRunnable>();
                mDetectedDeviceScannerThread = new HashMap<>();
                stopAllThreadBatteryIsCharging = false;
                if (!stopAllThreadBluetoothIsOFF && !stopAllThreadLocationServiceIsOFF) {
                    sendProximityEvent("Proximity Monitoring Started", "Proximity Monitoring started with all clear events", "Power Disconnected");
                } else {
                    // With Bluetooth or location off, the empty list is saved and posted, so a
                    // later restore starts with no devices.
                    Utils.saveDeviceList(getApplicationContext(), mDetectedDeviceList);
                    mObserveDetectedDeviceList.postValue(mDetectedDeviceList);
                    if (stopAllThreadBluetoothIsOFF && stopAllThreadLocationServiceIsOFF) {
                        sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring will start with all clear events once both Bluetooth and Location is enabled", "Power Disconnected/Bluetooth OFF/Location OFF");
                    } else {
                        if (stopAllThreadBluetoothIsOFF) {
                            sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring will start with all clear events once Bluetooth is enabled", "Power Disconnected/Bluetooth OFF");
                        } else {
                            if (stopAllThreadLocationServiceIsOFF) {
                                sendProximityEvent("Proximity Monitoring Not Started", "Proximity Monitoring will start with all clear events once Location is enabled", "Power Disconnected/Location OFF");
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Set only when idle detection is set up; onDestroy checks it for null before unregistering.
     */
    private SensorManager mSensorManager;
    private Sensor mGravitySensor;
    private Sensor mRmdSensor;
    /**
     * Latest gravity reading for each axis, rounded to six decimals.
     */
    private double mGravityXValue;
    private double mGravityYValue;
    private double mGravityZValue;
    /**
     * Gravity samples counted as idle or as motion since the last check; checkDeviceState compares
     * and resets them.
     */
    private int hitIdle = 0;
    private int hitMotion = 0;
    /**
     * Previous reading for each axis. The initial zeros make the first sample count as motion,
     * because its change is the full gravity value.
     */
    private double mPrevGravityXValue = 0;
    private double mPrevGravityYValue = 0;
    private double mPrevGravityZValue = 0;
    /**
     * Classifies each gravity sample as idle when every axis keeps its sign and changes by at most
     * 0.01, and as motion otherwise. For example, a previous X of 0.002 and a new X of 0.009 is a
     * change of 0.007 with the same sign, so the sample counts as idle if Y and Z agree.
     */
    private SensorEventListener gravitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                mGravityXValue = event.values[0];
                mGravityYValue = event.values[1];
                mGravityZValue = event.values[2];
                // US symbols keep a dot as the decimal separator, which Double.parseDouble
                // requires; a locale that uses commas would make the parse fail.
                DecimalFormat dfFloat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

                // Values are rounded to six decimals before and after subtraction, so the
                // comparisons below see at most six decimal places.
                mGravityXValue = Double.parseDouble(dfFloat.format(mGravityXValue));
                mGravityYValue = Double.parseDouble(dfFloat.format(mGravityYValue));
                mGravityZValue = Double.parseDouble(dfFloat.format(mGravityZValue));
                // Get the difference for the values.
                double deltaX = mGravityXValue - mPrevGravityXValue;
                double deltaY = mGravityYValue - mPrevGravityYValue;
                double deltaZ = mGravityZValue - mPrevGravityZValue;

                deltaX = Double.parseDouble(dfFloat.format(deltaX));
                deltaY = Double.parseDouble(dfFloat.format(deltaY));
                deltaZ = Double.parseDouble(dfFloat.format(deltaZ));

                // if deltaX/deltaY/deltaZ is lesser than set limit and if the sign
                // of gravity is same for every axis it is device is considered to
                // be in rest otherwise motion
                if (sameSign(mPrevGravityXValue, mGravityXValue)
                        && sameSign(mPrevGravityYValue, mGravityYValue)
                        && sameSign(mPrevGravityZValue, mGravityZValue)) {
                    // The 0.01 limit applies to each axis separately, in m/s², the unit of gravity
                    // sensor values.
                    if (Math.abs(deltaX) <= 0.01
                            && Math.abs(deltaY) <= 0.01
                            && Math.abs(deltaZ) <= 0.01) {
                        hitIdle++;
                    } else {
                        hitMotion++;
                    }
                } else {
                    hitMotion++;
                }

                // store gravity values now for next iteration
                mPrevGravityXValue = mGravityXValue;
                mPrevGravityYValue = mGravityYValue;
                mPrevGravityZValue = mGravityZValue;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * A reading above 1.0 forces the motion state at once, and gravity counting restarts from
     * zero. If the last reported state was idle, the periodic check is pushed back a full interval
     * and a motion broadcast is sent.
     */
    private SensorEventListener RmdSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
                /*  On motion the gravity listener is unregistered and registered again */
                double rmd = event.values[0];
                if (1.0 < rmd) {
                    mSensorManager.unregisterListener(gravitySensorListener);
                    if (mPrevDeviceState != 1) {
                        Log.d(TAG, "onSensorChanged: device is in motion Rmd Sensor");
                        mPrevDeviceState = 1;
                        restartRepeatingTask();
                        sendDeviceMotionState();
                    }
                    hitIdle = 0;
                    hitMotion = 0;
                    mSensorManager.registerListener(gravitySensorListener, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                 }
            }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Static so that it can repost itself from its own run method; it is created in
     * startScanningMethod.
     */
    public static Runnable mDeviceDetectHandlerTask;
    /**
     * Region ranged in onBeaconServiceConnect. It is built in startScanningMethod with a null
     * first identifier, so beacons with any id1 and the given id2 and id3 match.
     */
    private Region mRegion;

    /**
     * Only beacons whose third and second identifiers equal these two parsed values fall in
     * mRegion.
     */
    private Identifier mTransmitterIdentifier_ID3 = Identifier.parse("8");
    private Identifier mTransmitterIdentifier_ID2 = Identifier.parse("2");
    /**
     * Copied from shared preferences and incremented in onCreate, then passed to every task posted
     * here; clearDevice compares a task's number with the stored one.
     */
    public static int mCurrentInstance;

    /*
    StopService
     */
    private boolean mIsServiceRequestedToStop = false;
    /**
     * Handles the app's own stop action. It sends a stopped event unless the stop belongs to a
     * Bluetooth-triggered restart, and marks the stop so that later Bluetooth-off notifications
     * are skipped. It then calls stopSelf, which leads to onDestroy.
     */
    private final BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.honeywell.intent.action.stopservice.socialdistancing")) {
                Log.d(TAG, "onReceive: entered inside stop service");
                if (!Utils.isServiceRestartedWhenBTOn()) {
                    if (Utils.isServiceHasToBeRestartedFromFMD()) {
                        sendProximityEvent("Proximity Monitoring Stopped", "Proximity Monitoring Service Stopped in order to restart from FMD.xml", "Service Stopped");
                    } else {
                        sendProximityEvent("Proximity Monitoring Stopped", "Proximity Monitoring Service Stopped from FMD.xml", "Service Stopped");
                    }
                }
                mIsServiceRequestedToStop = true;
                stopSelf();
            }
        }
    };

    /**
     * Posts the periodic check one interval ahead; does nothing while mDeviceDetectHandler is
     * null.
     */
    private void startRepeatingTask() {
        Log.d(TAG, "startRepeatingTask: entered");
        if (mDeviceDetectHandler != null) {
            mDeviceDetectHandler.postDelayed(mDeviceDetectHandlerTask, DEVICE_STATE_DETECTION_INTERVAL);
        }
    }

    private void stopRepeatingTask() {
        Log.d(TAG, "stopRepeatingTask: entered");
        if (mDeviceDetectHandler != null) {
            mDeviceDetectHandler.removeCallbacks(mDeviceDetectHandlerTask);
        }
    }

    /**
     * Remove, then post, so the next check comes a full interval after a motion reading instead of
     * at the old time.
     */
    private void restartRepeatingTask() {
        Log.d(TAG, "restartRepeatingTask: entered");
        stopRepeatingTask();
        startRepeatingTask();
    }

    /**
     * Per-device running flags, created empty in startScanningMethod; clearDevice removes an id
     * from it.
     */
    public static HashMap<String, Boolean> mDeviceRunning;

    /**
     * Check the current device motion state.
     * 1. compare the idle and motion hits counted from gravity changes to determine the device state
     * 2. reset the counters and listen to gravity again for the next run.
     */
    public void checkDeviceState() {
        // Gravity listening pauses while the counts are compared and reset. Ties count as motion,
        // e.g. 10 idle and 10 motion hits report motion, and a broadcast is sent only when the
        // state changes.
        mSensorManager.unregisterListener(gravitySensorListener);
        if (hitIdle > hitMotion) {
            if (mPrevDeviceState != 0) {
                sendDeviceIdleState();
            }
            mPrevDeviceState = 0;
            Log.d("BeaconTransmitter", "onReceive: Device is idle");
        } else {
            if (mPrevDeviceState != 1) {
                sendDeviceMotionState();
            }
            mPrevDeviceState = 1;
            Log.d("BeaconTransmitter", "onReceive: Device is in motion");
        }
        hitIdle = 0;
        hitMotion = 0;
        mSensorManager.registerListener(gravitySensorListener, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Send the device idle state broadcast
     */
    public void sendDeviceIdleState() {
        Intent intent = new Intent("com.honeywell.intent.action.devicestate.idle");
        // Limited to this package, so only the app's own receivers get the state.
        intent.setPackage("com.honeywell.tools.beacontransmitter");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Send the device in motion state broadcast
     */
    public void sendDeviceMotionState() {
        Intent intent = new Intent("com.honeywell.intent.action.devicestate.motion");
        intent.setPackage("com.honeywell.tools.beacontransmitter");
        getApplicationContext().sendBroadcast(intent);
    }

    private boolean sameSign(double mPrevValue, double mCurrentValue) {
        // A zero on either side counts as the same sign, since the product is then 0.
        return ((mPrevValue * mCurrentValue) >= 0);
    }

    /**
     * Holds the same map object that the ranging code changes; posting it triggers a save through
     * mObserver.
     */
    public static MutableLiveData<HashMap<String, Integer>> mObserveDetectedDeviceList;
    /**
     * Static so that the Bluetooth handler and onDestroy can detach it; set in
     * startScanningMethod.
     */
    private static Observer<HashMap<String, Integer>> mObserver;
    private BeaconManager mBeaconManager;
    /* Runs the delayed startScanningMethod */
    private final Handler mStartHandler = new Handler();
    /**
     * Formats distances with up to three decimals and no trailing zeros, e.g. 2.5 stays 2.5 and
     * 1.0 becomes 1.
     */
    DecimalFormat df = new DecimalFormat("#.###");
    /**
     * Pause flags. While Bluetooth or location is flagged off, the clear counters stop aging;
     * while charging, the range callback returns at once.
     */
    public static boolean stopAllThreadBluetoothIsOFF = false;
    public static boolean stopAllThreadLocationServiceIsOFF = false;
    public static boolean stopAllThreadBatteryIsCharging = false;
    /**
     * Seconds of RSSI samples that the running average keeps; read in onCreate.
     */
    private int mAveragingTime = 30;
    private boolean bluetoothOffInLaunch = false;//it is false, Bluetooth is on in launch.
    private boolean locationOffInLaunch = false;//it is false, Location is on in launch.
}
