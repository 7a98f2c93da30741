/*
 * Exercises RingingHandler, which runs its work on its own looper and is fetched with
 * RingingHandler.get. The tests expect get to return the same handler each time. ring() asks the
 * handler to start, drains its looper, then advances the main looper by 1.1 s so delayed steps
 * queued there run. setUp resets process state, adds camera "0" for the torch and makes every
 * media source report one minute. It also creates BeaconTransmitterService and waits for its
 * ringtone thread, so BeaconTransmitterService.mUri is settled first. Results are read from the
 * handler's private mRingtone and from the vibrator, camera and notification shadows.
 */
package com.honeywell.tools.beacontransmitter.UserInteraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.FreshProcess;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.Util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Ringing by the settings, and its three stops: the minute, the screen's button, the notification. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private Application app;
    private CameraManager cameras;
    private AudioManager audio;

    @Before
    public void setUp() throws InterruptedException {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cameras).addCamera("0", characteristics);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The device's ringtones: a minute-long sound behind every ringtone address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The transmitter is running, as when a finder asks the device to ring, and has looked up its ringtone.
        BeaconTransmitterService service = Robolectric.buildService(BeaconTransmitterService.class).create().get();
        // The join has no timeout; ringing tests start only after the ringtone lookup has
        // finished.
        ReflectionHelpers.<Thread>getField(service, "mRingtoneThread").join();
    }

    private RingingHandler ring() {
        RingingHandler handler = RingingHandler.get(app);
        handler.startRinging();
        shadowOf(handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return handler;
    }

    private static Ringtone ringtone(RingingHandler handler) {
        return ReflectionHelpers.getField(handler, "mRingtone");
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void ringsVibratesAndFlashesByTheSettings() throws Exception {
        Util.setSharedPreferencesValue(app, "Vibrate", true);
        Util.setSharedPreferencesValue(app, "Flash Light", true);
        RingingHandler handler = ring();
        assertTrue(ringtone(handler).isPlaying());
        // Ringing is expected to raise the ring stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(vibrating());
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // Stopping is itself posted to the handler's looper, so that looper is idled before
        // checking.
        handler.stopRinging();
        shadowOf(handler.getLooper()).idle();
        assertFalse(ringtone(handler).isPlaying());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void aRingtoneFoundAfterTheFirstRingIsTheOneThatRings() throws IOException {
        // mUri is null when the handler is fetched and is set only afterwards. The assertion
        // requires the ringtone that plays to use the later value.
        BeaconTransmitterService.mUri = null;
        RingingHandler handler = RingingHandler.get(app);
        Uri alarm = Uri.parse("content://media/external/audio/media/7");
        BeaconTransmitterService.mUri = alarm;
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        ringtones.mkdirs();
        new File(ringtones, BeaconTransmitterService.AUDIO_FILE_NAME).createNewFile();
        ring();
        assertEquals(alarm, ringtone(handler).getUri());
    }

    @Test
    public void withTheSettingsOffItStaysQuiet() {
        // With Beep off and Vibrate left unset, neither sound nor vibration starts.
        Util.setSharedPreferencesValue(app, "Beep", false);
        RingingHandler handler = ring();
        assertFalse(ringtone(handler).isPlaying());
        assertFalse(vibrating());
    }

    @Test
    public void ringingStopsAfterAMinute() throws InterruptedException {
        RingingHandler handler = RingingHandler.get(app);
        // mMaxRingTime is cut to 200 ms so a real 600 ms sleep passes the limit. The handler's
        // looper must then be idled for the timed stop to run.
        ReflectionHelpers.setField(handler, "mMaxRingTime", 200L);
        ring();
        Thread.sleep(600);
        shadowOf(handler.getLooper()).idle();
        assertFalse(ringtone(handler).isPlaying());
    }

    @Test
    public void theStopButtonAndTheNotificationStopRinging() {
        RingingHandler handler = ring();
        Button stop = Robolectric.buildActivity(RingingActivity.class).setup().get().findViewById(R.id.button);
        stop.performClick();
        shadowOf(handler.getLooper()).idle();
        assertFalse(ringtone(handler).isPlaying());

        ring();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 111 is posted here so the test can check that the stop broadcast removes
        // it.
        notifications.notify(111, new android.app.Notification());
        // The package is set on the stop broadcast, the same form TransmitterTest uses for the
        // app's own actions.
        app.sendBroadcast(new Intent("com.honeywell.stop.ringing").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(handler.getLooper()).idle();
        assertFalse(ringtone(handler).isPlaying());
        assertNull(shadowOf(notifications).getNotification(111));
    }
}
