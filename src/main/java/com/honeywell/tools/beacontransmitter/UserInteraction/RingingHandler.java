/*
 * Drives the alert played when the device is asked to ring: ringtone, flashing torch, vibration
 * and periodic screen wake. Callers take the single instance from get and call startRinging or
 * stopRinging, which queue messages handled on a background HandlerThread. onStartRinging plays
 * the ringtone and starts repeating flash, vibrate and screen Runnables on main-looper handlers,
 * and onStopRinging undoes them. Two Timers end the alert on their own after mMaxRingTime: one
 * stops ringing and cancels the service notification, the other notifies registered finder
 * devices.
 */
package com.honeywell.tools.beacontransmitter.UserInteraction;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.Util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RingingHandler extends Handler {
    private static final String TAG = RingingHandler.class.getSimpleName();

    /**
     * Message codes dispatched in handleMessage. Start and stop each drop any pending message of
     * the same kind before sending, so repeated calls collapse into one.
     */
    private final int MSG_START_RINGING = 1;
    private final int MSG_STOP_RINGING = 0;

    private static RingingHandler mInstance = null;

    private long mMaxRingTime;
    private long mRingingCoolingTime;
    private long mRingingStartTime;

    private Ringtone mRingtone;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private Context mContext;
    private CameraManager mCameraManager;
    /**
     * timer and notifyBackTimer are only created together in onStartRinging, so a non-null timer
     * means notifyBackTimer is non-null too.
     */
    Timer timer;
    Timer notifyBackTimer;
    private Uri ringtoneURI;

    /**
     * The flash, vibration and screen loops run on main-looper handlers, not on the ringing
     * thread, so stopping removes their callbacks from these handlers.
     */
    Handler screenLightHandler = new Handler(Looper.getMainLooper());
    Runnable screenLightRunnable;
    Runnable flashLightRunnable;
    /**
     * The screen wake period is 5000 ms.
     */
    int delay_screen = 5000;
    private static boolean screenLight = false;

    Handler flashLightHandler = new Handler(Looper.getMainLooper());
    Runnable mvibrateRunnable;

    Handler vibrateHandler = new Handler(Looper.getMainLooper());
    /**
     * A 1000 ms period shared by torch toggling and vibration.
     */
    int delay = 1000;

    /**
     * Runs on the Timer's own thread. stopRinging only posts a message, so the actual stop still
     * happens on the handler thread.
     */
    private class StopRingingTask extends TimerTask {
        @Override
        public void run() {
            stopRinging();
            BeaconTransmitterService.cancelNotification();
        }
    }

    /**
     * Scheduled for the same mMaxRingTime as StopRingingTask, so registered devices are told the
     * alert ended when it times out.
     */
    private class NotifyFinderDevice extends TimerTask {
        @Override
        public void run() {
            stopAnimationInFinderDevice();
        }
    }

    private RingingHandler(Context context, Looper looper) {
        super(looper);

        /**
         * Max ring time and ringing cooling time are set to 1 min.
         */
        mMaxRingTime = TimeUnit.MINUTES.toMillis(1);
        mRingingCoolingTime = TimeUnit.MINUTES.toMillis(1);
        mRingingStartTime = 0;

        // The service URI is read once here. onStartRinging re-reads it, so a later change takes
        // effect on the next ring.
        ringtoneURI = BeaconTransmitterService.mUri;

        if (ringtoneURI == null) {
            Log.d(TAG, "ringtoneURI null");
            // With no URI from the service, a fixed internal media URI is used.
            mRingtone = RingtoneManager.getRingtone(context,
                    Uri.parse("content://media/internal/audio/media/196"));
        } else {
            mRingtone = RingtoneManager.getRingtone(context,
                    ringtoneURI);
            Log.d(TAG, "ringtoneURI not null");
        }
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Lazily creates the single instance on a new background-priority HandlerThread. The context
     * passed on the first call is kept for good, and contexts passed later are ignored.
     */
    public static RingingHandler get(Context context) {
        if (null == mInstance) {
            HandlerThread thread = new HandlerThread("RingingHandler",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            mInstance = new RingingHandler(context, thread.getLooper());
        }

        return mInstance;
    }

    private void turnVolumeUp() {
        if (null != mAudioManager) {
            // Raises the ring stream to its maximum before playing. Flags 0 means no volume UI is
            // shown.
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }
    }

    public void startRinging() {

        Log.d(TAG, "startRinging");
        removeMessages(MSG_START_RINGING);
        // A delay of 0 queues the message behind anything already waiting on the handler thread,
        // rather than running it inline.
        sendMessageDelayed(Message.obtain(this, MSG_START_RINGING), 0);

    }

    public void stopRinging() {
        Log.d(TAG, "stopRinging");
        removeMessages(MSG_STOP_RINGING);
        sendMessageDelayed(Message.obtain(this, MSG_STOP_RINGING), 0);
    }

    public void stopAnimationInFinderDevice() {
        BeaconTransmitterService.notifyRegisteredDevices();
    }

    @Override
    public void handleMessage(Message msg) {
        // Unknown message codes are ignored.
        switch (msg.what) {
            case MSG_START_RINGING:
                onStartRinging();
                break;
            case MSG_STOP_RINGING:
                onStopRinging();
                break;
            default:
        }
    }

    private void onStartRinging() {
        Log.d(TAG, "onStartRinging");

        // The Beep preference controls only the sound. With it off, the timers, flash, vibration
        // and screen wake still start.
        boolean beep = Util.getSharedPreferencesValue(mContext, "Beep");
        if (beep) {
            try {
                // Rebuilds mRingtone only when the service URI is non-null and differs from the
                // one in use.
                if (BeaconTransmitterService.mUri != null) {
                    if (!BeaconTransmitterService.mUri.equals(ringtoneURI)) {
                        ringtoneURI = BeaconTransmitterService.mUri;
                        mRingtone = RingtoneManager.getRingtone(mContext,
                                ringtoneURI);

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.toString());
            }

            File ringtoneFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), BeaconTransmitterService.AUDIO_FILE_NAME);
            // If the app's audio file is missing from the public Ringtones directory, the device
            // default ringtone replaces whatever was chosen above.
            if (!ringtoneFile.exists()) {
                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mRingtone = RingtoneManager.getRingtone(mContext,
                        defaultRingtoneUri);
            }


            // A ringtone that is already playing returns early. That also skips restarting the
            // timers and the flash, vibration and screen loops, so the earlier one-minute timeout
            // stays in force.
            if (null != mRingtone && mRingtone.isPlaying()) {
                Log.d(TAG, "onStartRinging - return");
                return;
            } else if (null != mRingtone) {
                Log.d(TAG, "onStartRinging - start");


                turnVolumeUp();

                mRingtone.setLooping(true);

                mRingtone.play();
            }
        }

        // A cancelled Timer cannot be scheduled again, so both timers are cancelled and replaced.
        // With mMaxRingTime at one minute, a ring started at t=0 stops itself and notifies finder
        // devices at about t=60 s.
        if (null != timer) {
            timer.cancel();
            notifyBackTimer.cancel();
        }
        timer = new Timer();
        timer.schedule(new StopRingingTask(), mMaxRingTime);

        notifyBackTimer = new Timer();
        notifyBackTimer.schedule(new NotifyFinderDevice(), mMaxRingTime);
        turnONOFFFlashLight(true);
        turnVibrationONOFF(true);
        turnOnOfScreenLight(true);
        screenLight = true;
    }

    private void onStopRinging() {
        Log.d(TAG, "onStopRinging");
        // Stop also cancels both timers, so a manual stop is not followed by a second stop and
        // notify when the minute runs out.
        if (null != mRingtone && mRingtone.isPlaying()) {
            Log.d(TAG, "onStopRinging - stop");
            mRingtone.stop();

        }

        if (null != timer) {
            Log.d(TAG, "Cancel Timer ");
            timer.cancel();
            notifyBackTimer.cancel();
        }
        turnONOFFFlashLight(false);
        turnVibrationONOFF(false);
        turnOnOfScreenLight(false);
        screenLight = false;

    }

    public void turnOnOfScreenLight(boolean status) {
        Log.d(TAG, "turnOnOfScreenLight: status=" + status);
        // Preferences are read once per call and captured by the Runnable, so changing Screen
        // Light, Flash Light or Vibrate during a ring only takes effect on the next start.
        boolean screenLightEnabled = Util.getSharedPreferencesValue(mContext, "Screen Light");
        if (status) {
            // The Runnable reposts itself every delay_screen ms until stop removes it, first
            // firing 5 s after start. With the preference off, it keeps running but does nothing.
            screenLightHandler.postDelayed(screenLightRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (screenLightEnabled) {
                            turnONOFFScreenLight();
                        }
                        screenLightHandler.postDelayed(screenLightRunnable, delay_screen);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }, delay_screen);
        } else {
            // removeCallbacks cancels the Runnable currently held in screenLightRunnable.
            screenLightHandler.removeCallbacks(screenLightRunnable);
        }
    }

    public void turnONOFFFlashLight(boolean status) {
        boolean cameraFlash = Util.getSharedPreferencesValue(mContext, "Flash Light");
        Log.d(TAG, "turnONOFFFlashLight : " + status);
        if (null != mCameraManager) {
            try {
                String[] cameras = mCameraManager.getCameraIdList();
                // Only the first camera id is used. With no cameras, cameraId is null and the
                // torch is never touched, though the loop still runs.
                String cameraId = (null != cameras && cameras.length > 0 && null != cameras[0]) ? cameras[0] : null;
                if (status) {
                    flashLightHandler.postDelayed(flashLightRunnable = new Runnable() {
                        // Torch state is kept per loop and starts off. The first tick after 1 s
                        // turns the torch on and the next turns it off, giving a two-second on/off
                        // cycle.
                        boolean state = false;

                        @Override
                        public void run() {
                            try {
                                if (cameraFlash) {
                                    if (null != cameraId) {
                                        if (state) {
                                            mCameraManager.setTorchMode(cameraId, false);
                                            state = false;
                                        } else {
                                            mCameraManager.setTorchMode(cameraId, true);
                                            state = true;
                                        }
                                    }
                                }
                                // The repost sits inside the try, so an exception from
                                // setTorchMode ends the flash loop.
                                flashLightHandler.postDelayed(flashLightRunnable, delay);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                Log.d(TAG, "Exception " + e.toString());
                            }
                        }
                    }, delay);
                } else {
                    // After the loop is removed, the torch is forced off in case the last tick
                    // left it on.
                    flashLightHandler.removeCallbacks(flashLightRunnable);
                    if (null != cameraId) {
                        try {
                            mCameraManager.setTorchMode(cameraId, false);
                        } catch (CameraAccessException e) {
                            Log.d(TAG, "CameraAccessException " + e.toString());
                        } catch (Exception e) {
                            Log.d(TAG, "Exception " + e.toString());
                        }
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();

            }
        }
    }

    public void turnONOFFScreenLight() {
        Log.d(TAG, "turnONOFFScreenLight : ");
        // Instrumentation's synchronous key methods refuse to run on the app's main thread, so the
        // simulated power key press runs on a new thread. Any failure there is swallowed.
        new Thread(new Runnable() {
            Instrumentation inst = new Instrumentation();

            @Override
            public void run() {
                try {
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_POWER);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    public void turnVibrationONOFF(boolean status) {
        boolean vibrate = Util.getSharedPreferencesValue(mContext, "Vibrate");
        Log.d(TAG, "turnVibrationONOFF : " + status);
        if (status) {
            vibrateHandler.postDelayed(mvibrateRunnable = new Runnable() {
                @Override
                public void run() {
                    try {

                        if (vibrate) {
                            // A 400 ms pulse every 1000 ms gives roughly 400 ms on and 600 ms off.
                            mVibrator.vibrate(400);
                        }
                        vibrateHandler.postDelayed(mvibrateRunnable, delay);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception " + e.toString());
                    }
                }
            }, delay);
        } else {
            vibrateHandler.removeCallbacks(mvibrateRunnable);
        }
    }
}
