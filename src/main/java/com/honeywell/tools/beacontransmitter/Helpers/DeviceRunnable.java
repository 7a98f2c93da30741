/*
 * Checks one device's entry in DetectDistanceService's shared detected-device map and restarts
 * scanning for that device when the entry shows no activity. A negative value means no activity
 * since the last check. run flips it positive, publishes the updated map through
 * mObserveDetectedDeviceList, and then calls startThreadForScanning.
 */
package com.honeywell.tools.beacontransmitter.Helpers;

import android.util.Log;

import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.Util.Utils;

public class DeviceRunnable implements Runnable{

    private static String TAG =DeviceRunnable.class.toString();
    private int mInterval;
    private String mDeviceID;
    private int mInstance;
    private static int ScanTime=120;

    public DeviceRunnable(String deviceId, int interval, int instance){
        Log.d(TAG,"DeviceRunnable Thread Created for "+deviceId+" and Interval "+interval);
        this.mDeviceID = deviceId;
        this.mInterval = interval;
        this.mInstance = instance;
        // Overwrites the class-wide ScanTime for every DeviceRunnable, and marks the device as
        // running in the service's shared map as soon as the runnable is constructed.
        ScanTime= DetectDistanceService.ScanTime;
        DetectDistanceService.mDeviceRunning.put(deviceId, true);
    }

    @Override
    public void run() {
        // Compares against the stored instance number, 0 by default, so that a runnable queued by
        // an earlier service instance exits without touching the map.
        if (mInstance != Utils.getSharedPreferencesValue(Utils.getContext(), "current instance sd",0)) {
            Log.d(TAG, "---DeviceRunnable terminate this thread as it is from earlier instance");
            return;
        }

        Log.d(TAG,"DeviceRunnable run executed for "+mDeviceID+" and Interval "+mInterval);
        if (DetectDistanceService.mDetectedDeviceList.containsKey(mDeviceID)) {
            int event = DetectDistanceService.mDetectedDeviceList.get(mDeviceID);
            Log.d(TAG,"deviceId: "+mDeviceID+" Event "+event);
            if (event < 0) {
               //negative value means no activity since the last time...
                Log.d(TAG,"Negative Value");
                // For example, -3 becomes 3, so the device counts as active until it is marked
                // negative again. A value of 0 falls through both branches unchanged.
                DetectDistanceService.mDetectedDeviceList.put(mDeviceID, Math.abs(event));
                DetectDistanceService.mObserveDetectedDeviceList.setValue(DetectDistanceService.mDetectedDeviceList);
                DetectDistanceService.startThreadForScanning(mDeviceID,mInstance);
            }
            else if(event > 0){
                //positive means activity
                Log.d(TAG,"Positive Value");
            }
        }
        else{
            Log.d(TAG,"Some thing broke - Recheck Logic - it should never come in here");
        }
    }
}
