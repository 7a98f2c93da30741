/*
 * Puts the Robolectric device into the state the services need: an enabled adapter with multiple
 * advertisement support, the LE system feature and a sticky discharging battery status; the
 * adapter is returned so callers can check its shadow.
 */
package com.honeywell.tools.beacontransmitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

/** The handheld as the services find it: Bluetooth LE on and advertising, the battery discharging. */
public final class Device {
    private Device() {
    }

    public static BluetoothAdapter withBluetoothLeOn(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Sticky, so a receiver registered later for battery changes still gets this discharging
        // status at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        return adapter;
    }
}
