/*
 * Runs as a foreground Android service that advertises an AltBeacon identifying this device and
 * hosts a GATT server through which a nearby phone can make the device ring. onCreate reads
 * preferences, builds a moving beacon and an idle beacon, starts advertising unless the charging
 * rules forbid it, posts startServer to the main thread, and starts a thread that picks the alarm
 * sound. Receivers for idle, motion and power events swap or stop the advertisement using the
 * shared static flags mDeviceInIdleState, mDeviceBatteryInCharging and mEnableInCharging. A GATT
 * client reads a random challenge made for its connection, then writes back a 20-byte reply: the
 * passkey XORed with that challenge, plus a command byte. authenticateDevice checks the reply
 * before ringing starts (1) or stops (0). On disconnect the server is closed and reopened so it
 * can accept the next connection.
 */
package com.honeywell.tools.beacontransmitter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.Helpers.BluetoothControlHelper;
import com.honeywell.tools.beacontransmitter.Helpers.DeviceSerialNumberHelper;
import com.honeywell.tools.beacontransmitter.UserInteraction.RingingHandler;
import com.honeywell.tools.beacontransmitter.Util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

import timber.log.Timber;

/**
 * Static fields are shared with the static methods notifyRegisteredDevices and cancelNotification;
 * instance fields are rebuilt by each onCreate.
 */
public class BeaconTransmitterService extends Service {

    // A service that interacts with the BLE device via the Android BLE API.

    /*Attributes*/
    private static final String TAG = BeaconTransmitterService.class.getSimpleName();
    public static int test = 0;


    /**
     * Default passkey. authenticateDevice overwrites this static with the stored
     * "modified_passkey" preference on every check, and restores the built-in default only when
     * the stored value is empty.
     */
    public static String PASS_KEY = "abcdefghijklmnopqrs";

    /**
     * Names the bundled asset; it is used both to open the asset and, through the last segment of
     * getAudioFilePathUri, as the file name in the ringtones directory.
     */
    public static String AUDIO_FILE_NAME = "loud_alarm.mp3";


    /*BLE Devices*/
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the devices that have passed authenticateDevice; each is removed on disconnect, and
     * notifyRegisteredDevices sends to every entry.
     */
    private static Set<BluetoothDevice> mRegisteredDevices = new HashSet<>();
    /**
     * Index of the command byte in a written reply. It sits right after the 19 challenge bytes, so
     * a valid reply is 20 bytes long (indexes 0 to 18 for the key, 19 for the command).
     */
    private static int COMMAND_OFFSET = 19;
    /**
     * Length of each connection's challenge; it equals COMMAND_OFFSET, so the XORed key bytes
     * never overlap the command byte.
     */
    private static int RANDOM_KEY_SIZE = 19;
    /**
     * Static so the static notifyRegisteredDevices can reach it; it is null while the server is
     * stopped or failed to open.
     */
    private static BluetoothGattServer mBluetoothGattServer;
    /**
     * Loaded from preferences in onCreate, default true; while true, charging never stops
     * advertising.
     */
    public static boolean mEnableInCharging = false;
    /**
     * Set from the battery status in onCreate and by mBatteryStateReceiver, but only while
     * mEnableInCharging is false; true means advertising has been stopped for charging.
     */
    public static boolean mDeviceBatteryInCharging = false;
    /**
     * Decides which beacon resumes when power is disconnected; onCreate resets it to false.
     */
    public static boolean mDeviceInIdleState = false;
    private static BluetoothDevice activeDevice = null;

    /*Beacon related attributes*/
    private Beacon mBeacon;
    /**
     * Same ID1 and TX power as mBeacon, but with ID2 "1" instead of "2" and manufacturer 0; it is
     * advertised while the device reports idle.
     */
    private Beacon mIdleBeacon;
    private BeaconTransmitter mBeaconTransmitter;
    /**
     * One callback instance is reused for both beacons.
     */
    private AdvertiseCallback mCallbackAdvertise;

    /*Bluetooth Manager and services*/
    private BluetoothManager mBluetoothManager;
    /**
     * Static, and set in onCreate before any early return, so sendNotification can use it once the
     * server runs.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Ringtone URI chosen by mRingtoneThread; it stays null until that thread finishes.
     */
    public static Uri mUri;
    private byte[] mSecureRandomBytes;

    /*Context*/
    private Context mContext;

    /**
     * On the stop action the GATT server is closed here and again in onDestroy; the second call is
     * a no-op because stopServer returns early on null.
     */
    final private BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.honeywell.intent.action.stopservice.transmitter")) {
                Log.d(TAG, "onReceive: entered inside stop service");
                stopServer();
                stopSelf();
            }
        }
    };

    /**
     * On the idle action this switches the advertisement to mIdleBeacon. The condition reduces to
     * "charging allowed or not charging", so while charging with charging disabled only the flag
     * changes and advertising stays off.
     */
    private final BroadcastReceiver mDeviceIdle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.honeywell.intent.action.devicestate.idle")) {
                mDeviceInIdleState = true;

                if ((mEnableInCharging) || (!mEnableInCharging && !mDeviceBatteryInCharging)) {
                    stopAndStartIdleBeaconAdvertisement();
                }

            }
        }
    };

    /**
     * Mirror of mDeviceIdle for the motion action: it clears the idle flag and, under the same
     * charging rule, switches back to mBeacon.
     */
    private final BroadcastReceiver mDeviceMotion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.honeywell.intent.action.devicestate.motion")) {
                mDeviceInIdleState = false;

                if ((mEnableInCharging) || (!mEnableInCharging && !mDeviceBatteryInCharging)) {
                    stopAndStartBeaconAdvertisement();
                }
            }
        }
    };

    public BeaconTransmitterService() {
        Log.d(TAG, "BeaconTransmitterService: constructor entered ");
    }

    /**
     * Stops the current beacon, then starts the idle one. Both steps only log or do nothing when
     * mBeaconTransmitter was never created, which happens when Bluetooth was off or unsupported at
     * onCreate.
     */
    public void stopAndStartIdleBeaconAdvertisement() {
        Log.d(TAG, "stopAndStartIdleBeaconAdvertisement: entered");
        stopAdvertisement();
        startAdvertisementofIdleBeacons();
    }

    /**
     * Same stop-then-start sequence as above, but it resumes the moving beacon mBeacon.
     */
    public void stopAndStartBeaconAdvertisement() {
        Log.d(TAG, "stopAndStartBeaconAdvertisement: entered");
        stopAdvertisement();
        startAdvertisement();
    }

    /**
     * Maps each connected device to its challenge bytes. An entry is created on STATE_CONNECTED,
     * replaced on reconnect and removed on disconnect; onCharacteristicReadRequest and
     * authenticateDevice read it.
     */
    HashMap<BluetoothDevice, byte[]> mConnectedDeviceList = new HashMap<BluetoothDevice, byte[]>();
    /**
     * Holds the result of BluetoothControlHelper.isCheckPrerequisites; it stays false when
     * Bluetooth is off at onCreate.
     */
    private boolean mIsBLESupported = false;

    /**
     * Pushes the write characteristic to every authenticated device. With no server, or with no
     * subscribers, nothing is sent.
     */
    public static void notifyRegisteredDevices() {

        Log.d(TAG, "notifyRegisteredDevices");
        if (mBluetoothGattServer != null) {
            if (mRegisteredDevices.isEmpty()) {

                Log.i(TAG, "No subscribers registered");
                return;
            }

            Log.d(TAG, "Sending update to " + mRegisteredDevices.size() + " subscribers");
            for (Iterator<BluetoothDevice> iter = mRegisteredDevices.iterator(); iter.hasNext(); ) {
                BluetoothDevice device = iter.next();

                BluetoothGattCharacteristic characteristic = mBluetoothGattServer.getService(TransmitterProfile.SERVICE_UUID).
                        getCharacteristic(TransmitterProfile.WRITE_CHARACTERISTICS_UUID);

                // Before each notify the command byte is reset to 0 unless the stored value
                // already holds 0 there, so subscribers receive a stop value.
                if ((characteristic.getValue() != null && characteristic.getValue()[COMMAND_OFFSET] != 0) || characteristic.getValue() == null) {

                    characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, COMMAND_OFFSET);
                }

                // Passing false for confirm sends a notification rather than an indication.
                boolean notificationStatus = mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);

                                Log.d(TAG, "notificationStatus " + notificationStatus);

            }



        } else {
            Log.d(TAG, "Bluetooth Off Scenario me lead us here as service is destroyed and mBluetoothGattServer might b null");
        }
    }

    /**
     * Removes the ringing notification posted by sendNotification, which uses the same id 111.
     */
    public static void cancelNotification() {
        Util.dismissNotification(111);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, START_STICKY);
    }

    /**
     * Order matters here. The receivers and the foreground notification are set up first, so they
     * exist even when the method returns early because Bluetooth is off or prerequisites fail. In
     * that case no beacon, transmitter, GATT server, battery receiver or ringtone thread is
     * created.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        registerReceiver(stopService, new IntentFilter("com.honeywell.intent.action.stopservice.transmitter"), RECEIVER_NOT_EXPORTED);


        registerReceiver(mDeviceIdle, new IntentFilter("com.honeywell.intent.action.devicestate.idle"), RECEIVER_NOT_EXPORTED);
        registerReceiver(mDeviceMotion, new IntentFilter("com.honeywell.intent.action.devicestate.motion"), RECEIVER_NOT_EXPORTED);


        mContext = getApplicationContext();
        Util.startForegroundWithNotification(this, getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (!bluetoothAdapter.isEnabled()) {
            // BT radio is not turned on.
            return;
        }


        // make sure we have prerequisites
        mIsBLESupported = BluetoothControlHelper.isCheckPrerequisites(getApplicationContext());
        if (!mIsBLESupported) {
            Log.d(TAG, "mIsBLESupported not supported " + mIsBLESupported);
            return;
        }

        // The stored calibration value (default -59) becomes the beacon's TX power field, while
        // txPowerLevel (default 3) sets the advertiser's output power.
        int PrimaryRSSIAt1M = Util.getSharedPreferencesValue(Util.getContext(), "Primary RSSI@ 1M", -59);
        int txPowerLevel = Util.getSharedPreferencesValue(Util.getContext(),
                "Tx Power Level", 3);

        // When a second BLE module is present, its UART is opened only long enough to read its
        // power level and send txPowerLevel if the two differ, then closed again.
        if (BeaconTransmitterApp.getSecondBleService() != null) {
            Util.BlepowerOnandOpenUart();
            if (Util.getTxPowerLevelFrom2ndBle() != txPowerLevel) {
                Util.sendTxPowerLevelTo2ndBle(txPowerLevel);
            }
            Util.BlepowerOffandCloseUart();
        }

        try {
            // ID1 is "0x" followed by the hex form of the device serial number. If building
            // throws, mBeacon stays null and the error is only logged.
            mBeacon = new Beacon.Builder().setId1("0x" + DeviceSerialNumberHelper.convertStringToHex(DeviceSerialNumberHelper.getDeviceSerialNumber()))
                    .setId2("2")
                    .setId3("8")
                    .setManufacturer(0x0526)
                    .setTxPower(PrimaryRSSIAt1M)
                    .setDataFields(Collections.singletonList(0L))
                    .build();
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.toString());
        }

        try {
            mIdleBeacon = new Beacon.Builder().setId1("0x" + DeviceSerialNumberHelper.convertStringToHex(DeviceSerialNumberHelper.getDeviceSerialNumber()))
                    .setId2("1")
                    .setId3("8")
                    .setManufacturer(0x0000)
                    .setTxPower(PrimaryRSSIAt1M)
                    .setDataFields(Collections.singletonList(0L))
                    .build();
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.toString());
        }
        mCallbackAdvertise = new advertiseCallback();
        // Beacons are encoded with the AltBeacon layout; connectable advertising lets phones open
        // the GATT server started below.
        mBeaconTransmitter = new BeaconTransmitter(this, new BeaconParser().setBeaconLayout(BeaconParser.ALTBEACON_LAYOUT));
        mBeaconTransmitter.setConnectable(true);
        mBeaconTransmitter.setAdvertiseTxPowerLevel(txPowerLevel);



        if (mBeacon == null) {
            Log.d(TAG, "mBeacon is null");
        }

        if (mCallbackAdvertise == null) {
            Log.d(TAG, "mCallbackAdvertise is null");
        }


        // The moving state is assumed at start, so the first beacon advertised is mBeacon.
        mDeviceInIdleState = false;

        if (mBeaconTransmitter != null) {
            // When this preference is false, registering a null receiver returns the sticky
            // ACTION_BATTERY_CHANGED intent, which gives the current status without adding a
            // listener. Only BATTERY_STATUS_CHARGING counts as charging, so a FULL status or a
            // missing extra (-1) still advertises.
            mEnableInCharging = Util.getSharedPreferencesValue(Util.getContext(), "Enable Transmitting beacons in charging", true);
            if (mEnableInCharging)
                startAdvertisement();
            else {
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                if (isCharging)
                    mDeviceBatteryInCharging = true;
                else {
                    mDeviceBatteryInCharging = false;
                    startAdvertisement();
                }
            }
        }

        {
            // startServer runs on the main thread, through the main executor on API 28+ or a
            // main-looper Handler on earlier versions. Either way it runs after onCreate returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (getMainExecutor() != null) {
                    getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            startServer();
                        }
                    });
                } else
                    Log.d(TAG, "getMainExecutor is null ");

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startServer();
                    }
                });
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Power events toggle advertising only while mEnableInCharging is false; see
        // mBatteryStateReceiver.
        registerReceiver(mBatteryStateReceiver, intentFilter);
        // The alarm sound is resolved off the main thread because it may copy a file and block
        // while waiting for the media scanner.
        mRingtoneThread.start();


    }

    /**
     * Sends mBeacon through the shared callback; mBeacon may be null if building it threw in
     * onCreate.
     */
    public void startAdvertisement() {
        if (mBeaconTransmitter != null)
            mBeaconTransmitter.startAdvertising(mBeacon, mCallbackAdvertise);
        else
            Log.d(TAG, "mBeaconTransmitter is null");
    }

    public void startAdvertisementofIdleBeacons() {
        Log.d(TAG, "startAdvertisementofIdleBeacons: entered");

        if (mBeaconTransmitter != null)
            mBeaconTransmitter.startAdvertising(mIdleBeacon, mCallbackAdvertise);
        else
            Log.d(TAG, "mBeaconTransmitter is null");
    }

    /**
     * Does nothing when the transmitter was never created.
     */
    public void stopAdvertisement() {
        if (mBeaconTransmitter != null)
            mBeaconTransmitter.stopAdvertising();
    }


    /**
     * Advertising and the GATT server are stopped first. Then, when Util reports a pending FMD
     * restart, the flag is cleared before the service is started again through
     * Util.startForeGroundService.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (stopService != null) unregisterReceiver(stopService);
        if (mDeviceIdle != null) unregisterReceiver(mDeviceIdle);
        if (mDeviceMotion != null) unregisterReceiver(mDeviceMotion);
        // onCreate registers the battery receiver only once Bluetooth LE is on and the transmitter is made
        if (mBatteryStateReceiver != null && mBeaconTransmitter != null) unregisterReceiver(mBatteryStateReceiver);

        stopAdvertisement();
        stopServer();
        if (Util.isServiceHasToBeRestartedFromFMD()) {
            Util.serviceHasToBeReStartedFromFMD(false);
            Util.startForeGroundService(getApplicationContext());
        }
        super.onDestroy();
    }

    /**
     * Used on disconnect: it also cancels the connection to the given device before closing.
     * Clearing the field lets startServer open a fresh server.
     */
    private void stopServer(BluetoothDevice device) {

        Log.d(TAG, "stopServer");
        if (mBluetoothGattServer == null) {
            return;
        }
        mBluetoothGattServer.clearServices();
        if (device != null) {
            mBluetoothGattServer.cancelConnection(device);
        }
        mBluetoothGattServer.close();

        mBluetoothGattServer = null;


    }

    /**
     * Closes the server without cancelling any connection; it returns early when already closed,
     * so calling it twice is a no-op.
     */
    private void stopServer() {

        Log.d(TAG, "stopServer");
        if (mBluetoothGattServer == null) {
            return;
        }
        mBluetoothGattServer.clearServices();
        mBluetoothGattServer.close();
        mBluetoothGattServer = null;
    }

    /**
     * Opens the server and adds the transmitter service at most once per open server; a call while
     * it is open only logs. If openGattServer returns null, the field stays null and the next call
     * tries again.
     */
    private void startServer() {

        Log.d(TAG, "startServer");

        if (mBluetoothGattServer == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothGattServer = mBluetoothManager.openGattServer(getApplicationContext(), mGattServerCallback);
            if (mBluetoothGattServer == null) {
                Log.d(TAG, "Unable to create GATT server");
                return;
            }
            //to communicate from scanning device to beaconTransmitterService


            mBluetoothGattServer.addService(TransmitterProfile.createTransmitterGattService());
        } else {
            Log.d(TAG, "Server already started no need to restart");
        }
    }

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Generate a new random challenge for each connection of this device
                SecureRandom random = new SecureRandom();
                byte[] bytes = new byte[RANDOM_KEY_SIZE];
                random.nextBytes(bytes);

                //put random no in hash map to check ALL Xor in onCharacteristicWriteRequest
                mConnectedDeviceList.put(device, bytes);

                // Holds only the most recent connection; an earlier device is overwritten.
                BeaconTransmitterService.activeDevice = device;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // The device and its challenge are forgotten, ringing and its notification stop,
                // and the server is closed with this device's connection cancelled. A new server
                // is opened after a one-second pause on the callback's thread.
                mRegisteredDevices.remove(device);
                mConnectedDeviceList.remove(device);
                RingingHandler.get(getApplicationContext()).stopRinging();
                cancelNotification();

                if (mBluetoothGattServer != null)
                    stopServer(device);

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                // restart server so that it can accept a new connection
                startServer();
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

            // Handles writes whose UUID is the write characteristic or the service UUID; any other
            // write gets no response.
            if (characteristic.getUuid().equals(TransmitterProfile.WRITE_CHARACTERISTICS_UUID) ||
                    characteristic.getUuid().equals(TransmitterProfile.SERVICE_UUID)) {
                Log.d(TAG, "found our Characteristics to write");
                if (!authenticateDevice(device, value)) {

                    Log.d(TAG, "Disconnecting app as authentication failed ");
                    notifyAuthenticationFail(device, characteristic);

                    // The failure response echoes the written bytes with the command byte set to
                    // 2, the same value notifyAuthenticationFail notifies; the length check guards
                    // short writes. The status is still GATT_SUCCESS, so a client must read byte
                    // 19 to learn the result.
                    if (value != null && value.length > COMMAND_OFFSET) {
                        value[COMMAND_OFFSET] = 2;
                    }
                    boolean sendResponseOnFail = mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                    Log.d(TAG, "sendResponseOnFail " + sendResponseOnFail);

                    return;

                } else {
                    Log.d(TAG, "Authentication Passes ");
                    // Passing authentication means value equals a 20-byte array, so indexing
                    // COMMAND_OFFSET below is in range. authenticateDevice accepts only 1 or 0
                    // there, so exactly one of the branches below runs: 1 starts the alarm and
                    // posts the notification, 0 stops both.
                    mRegisteredDevices.add(device);

                    // The accepted command is copied into the characteristic and notified back to
                    // the writer before the write is acknowledged.
                    if (characteristic.setValue(value[COMMAND_OFFSET], BluetoothGattCharacteristic.FORMAT_UINT8, COMMAND_OFFSET)) {
                        mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                    }

                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);


                    if (value[COMMAND_OFFSET] == 1) {

                        Log.d(TAG, "Start Beep ");

                        RingingHandler.get(getApplicationContext()).startRinging();
                        Log.d(TAG, "Start Beep 1 ");
                        sendNotification();

                    } else if (value[COMMAND_OFFSET] == 0) {
                        Log.d(TAG, "Stop Beep ");

                        RingingHandler.get(getApplicationContext()).stopRinging();
                        cancelNotification();
                    }
                }
            }

        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Only the read characteristic is served. It returns this device's whole challenge at
            // offset 0 with status 0 (GATT_SUCCESS), whatever offset was asked for. Without a
            // stored challenge the request gets no response.
            if (characteristic.getUuid().equals(TransmitterProfile.READ_CHARACTERISTICS_UUID)) {
                Log.d(TAG, "READ_CHARACTERISTICS_UUID ");
                byte[] value = mConnectedDeviceList.get(device);

                if (value == null || value.length <= 0) {
                    Log.d(TAG, "TODO : Random no is null don't send response for now recheck code if it ever comes we need to handle properly ");
                    return;
                }

                if (mBluetoothGattServer != null) {
                    mBluetoothGattServer.sendResponse(device, requestId, 0,
                            0, //offset
                            value);
                }
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
            // Descriptor writes, such as a client enabling notifications, are acknowledged by
            // echoing the value back; nothing is stored.
            if (responseNeeded) {
                mBluetoothGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        value);

            }
        }
    };

    /**
     * Sets the characteristic's command byte to 2 and notifies the device. It returns false if
     * setValue or notifyCharacteristicChanged fails, and true otherwise.
     */
    public boolean notifyAuthenticationFail(BluetoothDevice mDevice,
                                            BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "notifyAuthenticationFail");

        boolean status = true;

        if ((characteristic.getValue() == null) && (characteristic.getValue() != null))
            status = false;

        if (status)
            status = characteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, COMMAND_OFFSET);

        if (status) {
            status = mBluetoothGattServer.notifyCharacteristicChanged(mDevice, characteristic, false);
            Log.d(TAG, "notificationStatus " + status);
        }

        return status;
    }

    /**
     * Shows a notification that the device was found; tapping it sends the stop-ringing broadcast.
     */
    private void sendNotification() {

        String contentTitle = getString(R.string.app_name);
        String contentText = getString(R.string.found_device);

        Intent intent = new Intent("com.honeywell.stop.ringing");
        intent.setPackage("com.honeywell.tools.beacontransmitter");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call update the same PendingIntent,
        // and setPackage limits the broadcast to this app.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Below API 26 no notification is posted, although ringing has already started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelId = "Transmitter_02";
            String channelName = "Channel_Transmitter2";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists on every call is allowed; the system
            // keeps the user's settings for it.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            //Configure the notification channel.
            mChannel.enableVibration(true);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(this)
                    .setAutoCancel(false)
                    .setTicker(contentTitle)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setChannelId(channelId)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();

            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping it away, and
            // setAutoCancel(false) keeps it after a tap. It goes only when cancelNotification
            // dismisses id 111.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            mNotificationManager.notify(111, notification);
        }

    }


    /**
     * Builds the expected reply and compares it byte for byte. Worked example: with a 19-byte
     * passkey p and challenge r, expected bytes 0 to 18 are p[i]^r[i] and byte 19 is 1 or 0. A
     * reply of any other length or command fails. A shorter passkey leaves the remaining expected
     * bytes at 0, and a longer one is cut to 19. A device with no stored challenge fails.
     */
    private boolean authenticateDevice(BluetoothDevice device, byte[] value) {

        // The stored passkey is read on every write, so a changed key takes effect without
        // restarting the service.
        PASS_KEY = Util.getSharedPreferencesValue(Util.getContext(), "modified_passkey", "");
        // The size is 20 = RANDOM_KEY_SIZE + 1: the challenge bytes plus the command byte.
        byte[] xor = new byte[20];
        byte[] mpass = PASS_KEY.getBytes();
        if (mpass.length == 0) {
            PASS_KEY = "abcdefghijklmnopqrs";
            mpass = PASS_KEY.getBytes();
        }
        byte[] randomBytes = mConnectedDeviceList.get(device);


        if (randomBytes == null) {
            Log.d(TAG, "TODO: authenticateDevicedoes not have random number for this device if it ever comes recheck this scenario");
            return false;
        }

        for (int i = 0; i < mpass.length && i < randomBytes.length; i++) {
            xor[i] = (byte) (mpass[i] ^ randomBytes[i]);
        }

        // The command byte is tried as 1, then 0, reusing the same array with only byte 19
        // changed.
        xor[COMMAND_OFFSET] = 1;
        Log.d(TAG, "xor.length " + xor.length);
        if (Arrays.equals(value, xor)) {
            Log.d(TAG, "equal 1");
            return true;
        }
        xor[COMMAND_OFFSET] = 0;
        if (Arrays.equals(value, xor)) {
            Log.d(TAG, "equal 0");
            return true;
        }
        Log.d(TAG, "Authentication fail");
        return false;
    }

    /**
     * Title that getBeepRingtone looks for among the system ringtones, compared without regard to
     * case.
     */
    private String RINGTONE_TITLE = "Airhorn";

    /**
     * Runs getBeepRingtone once and stores its result in the static mUri; a Thread can be started
     * only once.
     */
    Thread mRingtoneThread = new Thread() {
        @Override
        public void run() {
            mUri = getBeepRingtone();

        }
    };

    /**
     * Starts from the default ringtone URI, then scans the system ringtones in order for
     * RINGTONE_TITLE. If none matches, it installs the bundled file. A failure at either stage
     * keeps the URI found before it.
     */
    public Uri getBeepRingtone() {
        boolean titleMatch = false;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(getApplicationContext());
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            Cursor cursor = ringtoneManager.getCursor();
            // An empty cursor only logs and keeps the default URI; otherwise rows are checked
            // until a title matches or the cursor ends.
            if (cursor.getCount() == 0 && !cursor.moveToFirst()) {
                Log.d(TAG, "ringtones not found");
            } else {
                while (!cursor.isAfterLast() && cursor.moveToNext()) {
                    int currentPosition = cursor.getPosition();
                    Uri ringtoneURI = ringtoneManager.getRingtoneUri(currentPosition);
                    Ringtone ringtone = ringtoneManager.getRingtone(currentPosition);
                    String title = ringtone.getTitle(getApplicationContext());
                    if (title.equalsIgnoreCase(RINGTONE_TITLE)) {
                        uri = ringtoneURI;
                        titleMatch = true;
                        break;
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }

        // The bundled file is installed only when no title matched; an exception there keeps the
        // default ringtone URI.
        if (!titleMatch) {
            try {
                uri = addCustomExternalRingtone(getAudioFilePathUri());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Builds an android.resource URI for this package; addCustomExternalRingtone uses only its
     * last path segment, the asset name.
     */
    public Uri getAudioFilePathUri() {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + AUDIO_FILE_NAME);

    }

    /**
     * Copies the bundled audio file into the public ringtones directory and waits for
     * the media scanner to register it.
     */
    @SuppressLint("NewApi")
    public Uri addCustomExternalRingtone(Uri audioFileUri)
            throws IllegalArgumentException, IOException {
        // Throws IOException when storage is not mounted or the scan fails. copyAssets logs copy
        // errors instead of throwing, so the method goes on to scan whatever file is there.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("External storage is not mounted. Unable to install ringtones.");
        }

        // Create Ringtones directory if one does not exist
        File ringtonesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        ringtonesDirectory.mkdirs();
        File audioFile = new File(ringtonesDirectory, audioFileUri.getLastPathSegment());

        // Ensure audio file exists in the ringtones directory
        copyAssets(audioFile);

        // Add the custom ringtone into MediaStore
        Uri newRingtoneUri = null;
        try {
            NewRingtoneScanner scanner = new NewRingtoneScanner(audioFile);
            try {
                // take() blocks with no timeout until onScanCompleted queues a result, which is
                // why this runs on mRingtoneThread; the finally disconnects the scanner on every
                // path.
                newRingtoneUri = scanner.take();
                if (Uri.EMPTY.equals(newRingtoneUri)) {
                    throw new IOException("Audio file failed to scan as a ringtone");
                }
            } finally {
                scanner.close();
            }
        } catch (InterruptedException e) {
            throw new IOException("Audio file failed to scan as a ringtone", e);
        }
        return newRingtoneUri;
    }

    /**
     * Connecting in the constructor starts the chain: onMediaScannerConnected asks for the scan,
     * and onScanCompleted hands the URI through a one-slot queue to the waiting take(). Use the
     * calls in the order construct, take, close.
     */
    private class NewRingtoneScanner implements Closeable, MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMediaScannerConnection;
        private File mFile;
        private LinkedBlockingQueue<Uri> mQueue = new LinkedBlockingQueue<>(1);

        public NewRingtoneScanner(File file) {
            mFile = file;
            mMediaScannerConnection = new MediaScannerConnection(getApplicationContext(),
                    this);
            mMediaScannerConnection.connect();
        }

        @Override
        public void close() {
            mMediaScannerConnection.disconnect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMediaScannerConnection.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (uri != null) {
                try {
                    mQueue.put(uri);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Unable to put new ringtone Uri in queue", e);
                }
            } else {
                // A failed scan also deletes the copied file from the ringtones directory.
                mFile.delete();
                // Uri.EMPTY stands for a failed scan, so that take() returns
                mQueue.offer(Uri.EMPTY);
            }
        }

        public Uri take() throws InterruptedException {
            return mQueue.take();
        }
    }

    /**
     * Overwrites outputFile with the asset on each call and logs errors. Both streams are closed
     * independently in finally, so a failure closing one does not skip the other.
     */
    private void copyAssets(File outputFile) {
        final AssetManager assetManager = getApplicationContext().getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(AUDIO_FILE_NAME);

            out = new FileOutputStream(outputFile);
            copyFile(in, out);

        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file " + AUDIO_FILE_NAME, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                   Log.e(TAG, e.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller owns and closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns null, so the service cannot be bound and works only through start requests and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Acts only while mEnableInCharging is false. Plugging in stops advertising; unplugging
     * resumes with mIdleBeacon or mBeacon according to mDeviceInIdleState.
     */
    private BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                if (!mEnableInCharging) {
                    mDeviceBatteryInCharging = true;
                    stopAdvertisement();
                }
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (!mEnableInCharging) {
                    mDeviceBatteryInCharging = false;
                    if (mDeviceInIdleState)
                        startAdvertisementofIdleBeacons();
                    else
                        startAdvertisement();
                }
            }
        }
    };

    /**
     * Only logs the outcome; a failed start is not retried.
     */
    private class advertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "onStartSuccess: settingsInEffect mode=" + settingsInEffect.getMode());
            Timber.d("onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Timber.d("onStartFailure");
        }

    }
}
