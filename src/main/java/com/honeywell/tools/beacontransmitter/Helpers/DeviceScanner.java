/*
 * Checks one device in DetectDistanceService's shared detected-device map and clears the device
 * when its value shows activity. It uses DeviceRunnable's sign convention. A negative value means
 * no activity and is left alone. A positive value leads to DetectDistanceService.clearDevice with
 * this runnable's instance number. Zero is only logged.
 */
package com.honeywell.tools.beacontransmitter.Helpers;

import android.util.Log;

import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.Util.Utils;

public class DeviceScanner implements Runnable{

    private static String TAG =DeviceScanner.class.toString();
    private int mInterval;
    private String mDeviceID;
    private int mInstance;

    public DeviceScanner(String deviceId, int interval, int instance){
        Log.d(TAG,"DeviceScanner Thread Created for "+deviceId+" and Interval "+interval);
        this.mDeviceID = deviceId;
        this.mInterval = interval;
        this.mInstance = instance;
        // Marks the device as running in the service's shared map at construction, before run is
        // ever scheduled.
        DetectDistanceService.mDeviceRunning.put(deviceId, true);
    }

    @Override
    public void run() {
        // Exits if the instance number stored under current instance sd, 0 by default, no longer
        // matches, so work queued by an earlier service instance is ignored.
        if (mInstance != Utils.getSharedPreferencesValue(Utils.getContext(), "current instance sd",0)) {
            Log.d(TAG, "---DeviceScanner terminate this thread as it is from earlier instance");
            return;
        }

        Log.d(TAG,"DeviceScanner run executed for "+mDeviceID+" and Interval "+mInterval);
        if (DetectDistanceService.mDetectedDeviceList.containsKey(mDeviceID)) {
            int event = DetectDistanceService.mDetectedDeviceList.get(mDeviceID);
            Log.d(TAG,"deviceId: "+mDeviceID+" Event "+event);
            if (event < 0) {
               //negative value means no activity since the last time..so no need to do any thing from there only new loop started
                Log.d(TAG,"if it is Negative Value - no need to do any thing from there only new loop started");
            }
            else if(event > 0){
                //positive means activity
                //reset here TODO
                Log.d(TAG,"if it is Positive Value - reset here TODO");
                DetectDistanceService.clearDevice(mDeviceID,mInstance);
            }
            else{
                Log.d(TAG,"Out Of Bond");
            }
        }
        else{
            Log.d(TAG,"Some thing broke - Recheck Logic - it should never come in here");
        }
    }
}
