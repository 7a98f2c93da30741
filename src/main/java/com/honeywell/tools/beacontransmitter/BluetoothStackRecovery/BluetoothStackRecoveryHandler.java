/*
 * Watches scanner error messages on a background looper and power-cycles the Bluetooth adapter
 * when scan registration keeps failing. AltbeaconLogger.e calls sendBluetoothErrorMessage, which
 * posts a message to this handler. handleMessage unpacks the text, and onErrorMonitoring counts
 * matching failures. Once the count and the cool-down allow, it starts a BluetoothRecoverRunnable
 * on a new thread. The counter and the last-recovery time are only changed from this handler's
 * thread.
 */
package com.honeywell.tools.beacontransmitter.BluetoothStackRecovery;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.honeywell.tools.beacontransmitter.Util.Util;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class BluetoothStackRecoveryHandler extends Handler {
    private final int MSG_ERROR_MONITORING = 0;
    private static BluetoothStackRecoveryHandler mInstance = null;

    private int mErrorCounts = 0;

    private long mRecoverCoolingTime = TimeUnit.MINUTES.toMillis(1);
    private long mLastRecoverTime = 0L;

    private BluetoothStackRecoveryHandler(Looper looper) {
        super(looper);
    }

    /**
     * Lazily creates the single instance on its own background HandlerThread, so error handling
     * runs off the caller's thread.
     */
    static BluetoothStackRecoveryHandler get() {
        if(mInstance == null) {
            HandlerThread bluetoothServiceHandlerThread = new HandlerThread("BluetoothStackRecoveryHandler", Process.THREAD_PRIORITY_BACKGROUND);
            bluetoothServiceHandlerThread.start();
            mInstance = new BluetoothStackRecoveryHandler(bluetoothServiceHandlerThread.getLooper());
        }

        return mInstance;
    }

    void sendBluetoothErrorMessage(String fromComponent, String errorMessage) {
        Timber.d("sendBluetoothErrorMessage: %s, %s", fromComponent, errorMessage);

        if(fromComponent.equals("CycledLeScannerForLollipop")) {
            // Drops any still-pending error message so only the newest one is queued;
            // handleMessage never reads the array's second slot.
            removeMessages(MSG_ERROR_MONITORING);
            Message message = Message.obtain(this, MSG_ERROR_MONITORING);
            message.obj = new Object[]{errorMessage, null};
            sendMessageDelayed(message, 0);
        }
    }

    private void onErrorMonitoring(String errorMessage) {
        if(errorMessage.isEmpty()) {
            return;
        }

        if(errorMessage.contains("Scan failed") && errorMessage.contains("app cannot be registered")) {
            mErrorCounts ++;

            Timber.d("onErrorMonitoring %d", mErrorCounts);

            // Recovery needs more than five matching errors, so the sixth one can trigger it, and
            // more than one minute must have passed since the last recovery. mLastRecoverTime
            // starts at 0, so only the count limits the first attempt. If the cool-down blocks
            // recovery, the count keeps rising, and the next matching error after the minute fires
            // it.
            if(mErrorCounts > 5 && (System.currentTimeMillis() - mLastRecoverTime) > mRecoverCoolingTime) {
                mLastRecoverTime = System.currentTimeMillis();
                new Thread(new BluetoothRecoverRunnable()).start();
                mErrorCounts = 0;
            }
        }
    }

    @Override
    public void handleMessage(Message inputMessage) {
        Object[] objects = (Object[])inputMessage.obj;

        if(!(objects[0] instanceof String)) {
            return;
        }
        String errorMessage = (String) objects[0];


        switch (inputMessage.what) {
           case MSG_ERROR_MONITORING:
               onErrorMonitoring(errorMessage);
               break;

            default:
                break;
        }
    }

    private class BluetoothRecoverRunnable implements Runnable {
        @Override
        public void run() {
            Timber.d("BluetoothRecoverRunnable: trying recover...");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // The flags are set around disable and enable so that Bluetooth off and on
            // notifications elsewhere can be suppressed; the adapter stays off for 100 seconds
            // before it is re-enabled.
            Util.setSharedPreferencesValue(Util.getContext(), "not_show_notification_bluetooth_off", true);
            adapter.disable();
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(100));
            } catch (InterruptedException e) {
                Timber.e(e);
            }
            Util.setSharedPreferencesValue(Util.getContext(), "not_show_notification_bluetooth_on", true);
            adapter.enable();
            Util.setSharedPreferencesValue(Util.getContext(), "not_show_notification_bluetooth_off", false);
        }
    }
}
