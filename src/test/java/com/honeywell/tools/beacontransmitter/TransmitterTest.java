/*
 * Drives BeaconTransmitterService under Robolectric, starting it the way the app does:
 * Util.startForeGroundService queues a service intent, and start() builds the service from that
 * intent. start() runs onCreate and one start command, then drains the main looper. Each test then
 * reads the effects through shadows: the advertisement count and last manufacturer data from the
 * LE advertiser, the GATT server in the service's static mBluetoothGattServer field, notifications
 * and registered receivers. Preferences that shape the beacon are written before start(). The
 * challenge, answer and write helpers replay a finder's exchange: read a challenge, then write
 * back a keyed answer with a command.
 */
package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import com.honeywell.tools.beacontransmitter.Util.Util;

import org.altbeacon.beacon.BeaconTransmitter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import secondble.SecondBleService;

/** Transmitter jobs through BeaconTransmitterService, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {
    private Application app;
    /**
     * The adapter that setUp gets from Device.withBluetoothLeOn. advertised() and advertisements()
     * read its LE advertiser's shadow, and findMyDeviceOverGatt makes remote devices from it.
     */
    private BluetoothAdapter adapter;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = Device.withBluetoothLeOn(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceController<BeaconTransmitterService> start() {
        Util.startForeGroundService(app);
        // getNextStartedService takes the intent off the queue, so each queued start can be built
        // once. Passing that same intent to buildService gives the service whatever the app put in
        // it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<BeaconTransmitterService> controller =
                Robolectric.buildService(BeaconTransmitterService.class, started).create().startCommand(0, 1);
        // Idling the main looper runs anything the service posted during create and start, so the
        // assertions see its settled state.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so the broadcast has no effect until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
    }

    /** The manufacturer data of the last advertisement: its manufacturer id and its bytes. */
    private byte[] advertised(int manufacturer) {
        // Yields null when the last advertisement has no data under that id. That is how tests
        // tell the beacon under key 0x0000 from the one under 0x0526.
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(manufacturer);
    }

    private int advertisements() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    private static BluetoothGattServer server() {
        // The server is read again on every call because a disconnect closes it and stores a new
        // one in the same static field, as findMyDeviceOverGatt checks.
        return ReflectionHelpers.getStaticField(BeaconTransmitterService.class, "mBluetoothGattServer");
    }

    @Test
    public void advertisesThePrimaryBeaconAndSyncsTheTxPowerLevel() {
        // Written before start() so the values are already in place when the service builds its
        // beacon.
        Util.setSharedPreferencesValue(app, "Tx Power Level", 2);
        Util.setSharedPreferencesValue(app, "Primary RSSI@ 1M", -65);
        BeaconTransmitter transmitter = ReflectionHelpers.getField(start().get(), "mBeaconTransmitter");
        assertTrue(transmitter.isConnectable());
        assertEquals(2, transmitter.getAdvertiseTxPowerLevel());

        assertEquals(1, advertisements());
        byte[] data = advertised(0x0526);
        assertNotNull(data);
        // AltBeacon layout: beac, id1 (16 bytes), id2 (2), id3 (2), power, data.
        String id1 = Util.bytesToHex(java.util.Arrays.copyOfRange(data, 2, 18));
        // The tail of the 16-byte id1 must be the hex of "robole" followed by the build serial, so
        // the identifier differs per device.
        assertTrue(id1.endsWith(Util.convertStringToHex("robole" + android.os.Build.getSerial())));
        // Bytes 18-19 are id2 as a big-endian 16-bit number; for example, 0x00 0x02 gives (0 << 8)
        // | 2 = 2. Bytes 20-21 are id3 read the same way, and byte 22 is the signed measured
        // power.
        assertEquals(2, ((data[18] & 0xFF) << 8) | (data[19] & 0xFF));
        assertEquals(8, ((data[20] & 0xFF) << 8) | (data[21] & 0xFF));
        assertEquals(-65, data[22]);

        // The second BLE chip answers only between power-on with UART open and power-off with UART
        // closed. The level read back must equal the one the service advertised.
        Util.BlepowerOnandOpenUart();
        assertEquals(2, Util.getTxPowerLevelFrom2ndBle());
        Util.BlepowerOffandCloseUart();
    }

    @Test
    public void idleAndMotionSwitchTheBeacon() {
        start();
        // Idle switches to the beacon under key 0x0000 with id2 1. The count stays at 1, so the
        // old advertisement was stopped rather than joined by a second one.
        broadcast("com.honeywell.intent.action.devicestate.idle");
        byte[] idle = advertised(0x0000);
        assertEquals(1, ((idle[18] & 0xFF) << 8) | (idle[19] & 0xFF));
        assertEquals(1, advertisements());

        // Motion brings back the primary beacon with id2 2, again replacing the idle one instead
        // of adding to it.
        broadcast("com.honeywell.intent.action.devicestate.motion");
        byte[] primary = advertised(0x0526);
        assertEquals(2, ((primary[18] & 0xFF) << 8) | (primary[19] & 0xFF));
        assertEquals(1, advertisements());
    }

    private byte[] challenge(BluetoothGattServerCallback callback, BluetoothDevice device) {
        BluetoothGattCharacteristic read = server().getService(TransmitterProfile.SERVICE_UUID)
                .getCharacteristic(TransmitterProfile.READ_CHARACTERISTICS_UUID);
        // Clearing first makes the last recorded response the reply to this read.
        shadowOf(server()).clearResponses();
        callback.onCharacteristicReadRequest(device, 1, 0, read);
        List<byte[]> responses = shadowOf(server()).getResponses();
        return responses.get(responses.size() - 1);
    }

    private static byte[] answer(String key, byte[] challenge, int command) {
        // Byte i of the answer is key byte i XOR challenge byte i, for the first 19 bytes. For
        // example, key '1' (0x31) XOR 0x05 gives 0x34. Byte 19 carries the command. A key shorter
        // than 19 bytes throws.
        byte[] value = new byte[20];
        for (int i = 0; i < 19; i++) {
            value[i] = (byte) (key.getBytes()[i] ^ challenge[i]);
        }
        value[19] = (byte) command;
        return value;
    }

    private byte[] write(BluetoothGattServerCallback callback, BluetoothDevice device, byte[] value) {
        BluetoothGattCharacteristic write = server().getService(TransmitterProfile.SERVICE_UUID)
                .getCharacteristic(TransmitterProfile.WRITE_CHARACTERISTICS_UUID);
        shadowOf(server()).clearResponses();
        // responseNeeded is true, and the looper is idled so ringing or stopping takes effect. The
        // helper returns null when the service sent no reply.
        callback.onCharacteristicWriteRequest(device, 2, write, false, true, 0, value);
        ShadowLooper.idleMainLooper();
        List<byte[]> responses = shadowOf(server()).getResponses();
        return responses.isEmpty() ? null : responses.get(responses.size() - 1);
    }

    @Test
    public void findMyDeviceOverGatt() {
        start();
        assertNotNull(server().getService(TransmitterProfile.SERVICE_UUID));
        BluetoothGattServerCallback callback = shadowOf(server()).getGattServerCallback();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A connection comes first because the challenge is issued per connection, as the last
        // block of this test shows.
        callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);

        byte[] challenge = challenge(callback, device);
        assertEquals(19, challenge.length);

        // The default pass key rings and posts the notification; command 0 stops it.
        write(callback, device, answer(BeaconTransmitterService.PASS_KEY, challenge, 1));
        assertNotNull(shadowOf(notifications).getNotification(111));
        // The stop command is sent with a key other than PASS_KEY, and the notification is still
        // expected to be gone.
        write(callback, device, answer("abcdefghijklmnopqrs", challenge, 0));
        assertNull(shadowOf(notifications).getNotification(111));

        // A key set by FMD replaces the default one.
        Util.setSharedPreferencesValue(app, "modified_passkey", "0000000000000012345");
        write(callback, device, answer("0000000000000012345", challenge, 1));
        assertNotNull(shadowOf(notifications).getNotification(111));

        // A wrong key is answered with 2 at the command byte.
        byte[] response = write(callback, device, answer("abcdefghijklmnopqrs", challenge, 1));
        // Byte 19, the command position, carries 2 when the answer is refused.
        assertEquals(2, response[19]);

        // Disconnect stops ringing and reopens the server for the next finder.
        BluetoothGattServer before = server();
        callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(before).isClosed());
        assertNull(shadowOf(notifications).getNotification(111));
        assertNotNull(server());
        assertNotSame(before, server());

        // The next connection gets a new challenge, so the last connection's answer is refused.
        callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        assertFalse(Arrays.equals(challenge, challenge(callback, device)));
        // The answer built from the previous connection's challenge no longer matches the new one,
        // so it is refused with 2.
        assertEquals(2, write(callback, device, answer("0000000000000012345", challenge, 1))[19]);
    }

    @Test
    public void withBluetoothOffItStartsAndStopsWithoutTransmitting() {
        // Bluetooth is disabled before start(), so the service must come up and be destroyed
        // without a single advertisement request.
        shadowOf(adapter).setEnabled(false);
        start().destroy();
        assertEquals(0, advertisements());
    }

    @Test
    public void startsWhenTheSecondBleChipDoesNotAnswer() {
        // Swaps the app's static SecondBleService for one whose getResponse returns null, as if
        // the chip never replied. Start-up must still advertise once.
        ReflectionHelpers.setStaticField(BeaconTransmitterApp.class, "mSecondBleService", new SecondBleService() {
            @Override
            public byte[] getResponse() {
                return null;
            }
        });
        start();
        assertEquals(1, advertisements());
    }

    @Test
    public void aRingtoneScanThatFindsNothingLeavesTheDefaultRingtone() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BeaconTransmitterService service = start().get();
        // The join is bounded at 5 s, so a scan that hangs fails the isAlive check instead of
        // blocking the run.
        service.mRingtoneThread.join(5000);
        assertFalse(service.mRingtoneThread.isAlive());
        // With storage mounted but no ringtone found, mUri stays at the system default ringtone
        // address.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), BeaconTransmitterService.mUri);
    }

    @Test
    public void chargingStopsAndResumesAdvertisingWhenSetSo() {
        // Setting this false makes plugging in the charger suspend advertising.
        Util.setSharedPreferencesValue(app, "Enable Transmitting beacons in charging", false);
        start();
        assertEquals(1, advertisements());
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(0, advertisements());
        // An idle event while charging must not restart advertising.
        broadcast("com.honeywell.intent.action.devicestate.idle");
        assertEquals(0, advertisements());
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(1, advertisements());
        // After unplugging, the resumed beacon is the idle one under 0x0000, matching the last
        // device state that was reported.
        assertNotNull(advertised(0x0000));
    }

    @Test
    public void stopBroadcastStopsAndFmdFlagRestarts() {
        ServiceController<BeaconTransmitterService> controller = start();
        BluetoothGattServer gatt = server();
        // The stop, idle and motion actions are the app's own: no other app can send them.
        int own = 0;
        // Only the first action of each filter is checked. Exactly three receivers use the app's
        // action prefix, and each must be registered RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.getAction(0).startsWith("com.honeywell.intent.action.")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
                own++;
            }
        }
        assertEquals(3, own);
        Intent stop = new Intent("com.honeywell.intent.action.stopservice.transmitter");
        // The stop action is sent with the app's own package set, the form a non-exported receiver
        // accepts.
        stop.setPackage(app.getPackageName());
        app.sendBroadcast(stop);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(gatt).isClosed());

        // With the flag set, destroying the service must queue a fresh start of
        // BeaconTransmitterService and clear the flag.
        Util.serviceHasToBeReStartedFromFMD(true);
        controller.destroy();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(BeaconTransmitterService.class.getName(), restarted.getComponent().getClassName());
        assertFalse(Util.isServiceHasToBeRestartedFromFMD());
    }
}
