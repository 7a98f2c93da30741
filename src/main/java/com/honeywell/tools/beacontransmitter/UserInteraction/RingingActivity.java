/*
 * Shows a screen with a stop button that silences the find-me alert. A click stops ringing through
 * the shared RingingHandler and notifies registered devices through BeaconTransmitterService.
 */
package com.honeywell.tools.beacontransmitter.UserInteraction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.R;

public class RingingActivity extends Activity {

    private static long mLastLaunchTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringing);

        Button stopButton = findViewById(R.id.button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopRinging only queues a stop message on the handler thread, so sound, flash
                // and vibration can run briefly after the click.
                RingingHandler.get(getApplicationContext()).stopRinging();
                BeaconTransmitterService.notifyRegisteredDevices();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the time of the latest resume in a static field shared by all instances.
        mLastLaunchTime = System.currentTimeMillis();
    }
}
