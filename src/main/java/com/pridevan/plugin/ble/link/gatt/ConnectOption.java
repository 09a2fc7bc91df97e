/*
 * Collects, from a link whose services were just discovered, the characteristics of the AOJ
 * service that can push data, so the device can subscribe to them.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pridevan.plugin.ble.device.core.UuidConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The services a connected device offers, as discovered.
 */
public class ConnectOption {

    private final List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    public ConnectOption(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UuidConstants.SERVICE_UUID_AOJ);
        // A device without the AOJ service leaves the list empty rather than failing, so callers
        // must cope with zero characteristics.
        if (service == null) {
            return;
        }
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // Keeps a characteristic if either the notify or the indicate property bit is set; one
            // with only read or write is skipped.
            if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                notifyCharacteristics.add(characteristic);
            }
        }
    }

    /**
     * The notify and indicate characteristics of the AOJ service.
     */
    public List<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return notifyCharacteristics;
    }
}
