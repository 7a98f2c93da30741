/*
 * Checks for BLE support and asks the default Bluetooth adapter to turn on when it is off.
 */
package com.honeywell.tools.beacontransmitter.Helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

import timber.log.Timber;

public class BluetoothControlHelper {

    //Once start, check the compatibility of the device to support BLE and turning on Bluetooth adapter if needed
    public static boolean isCheckPrerequisites(Context context) {
        // Returns false only when the device lacks the BLE feature. Otherwise it returns true
        // right after requesting enable, without waiting for the adapter to come up, since
        // BluetoothAdapter.enable() works asynchronously.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Timber.d("Device doesn't support BLE");
            return false;
        }

        BluetoothManager mBluetoothManager = (BluetoothManager) Objects.requireNonNull(context.getSystemService(Context.BLUETOOTH_SERVICE));
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

        if (!bluetoothAdapter.isEnabled()) {
            setBluetooth();
        }
        return true;
    }

    /**
     * Fetches the default adapter again instead of reusing the BluetoothManager one, and does
     * nothing if that adapter is already enabled.
     */
    public static void setBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {   //turning on bluetooth adapter
            bluetoothAdapter.enable();
        }

    }
}
