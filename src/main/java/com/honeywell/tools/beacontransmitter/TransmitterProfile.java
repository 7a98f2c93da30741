package com.honeywell.tools.beacontransmitter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The GATT service that a finder talks to: it reads the challenge from the read characteristic
 * and writes its answer to the write characteristic, which also notifies the result.
 */
public class TransmitterProfile {
    public static final UUID SERVICE_UUID = UUID.fromString("3e235d01-4734-4d91-b138-0fc01c8d6648");
    public static final UUID WRITE_CHARACTERISTICS_UUID = UUID.fromString("3e235d02-4734-4d91-b138-0fc01c8d6648");
    public static final UUID READ_CHARACTERISTICS_UUID = UUID.fromString("3e235d03-4734-4d91-b138-0fc01c8d6648");
    /* Client Characteristic Configuration, so that a finder can subscribe to notifications */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGattService createTransmitterGattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_CHARACTERISTICS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        write.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ_CHARACTERISTICS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

        service.addCharacteristic(write);
        service.addCharacteristic(read);
        return service;
    }
}
