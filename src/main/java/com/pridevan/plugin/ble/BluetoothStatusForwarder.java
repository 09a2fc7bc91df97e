/*
 * Adapts the link-layer Bluetooth status callback to the plugin by passing each reported status
 * code unchanged to its analyseBluetoothStatus method.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.link.BluetoothStatusListener;

class BluetoothStatusForwarder implements BluetoothStatusListener {

    final AHDevicePlugin plugin;

    BluetoothStatusForwarder(AHDevicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onBluetoothStatusChanged(int bluetoothStatus) {
        plugin.analyseBluetoothStatus(bluetoothStatus);
    }

}
