/*
 * Single-method callback through which adapter power-state changes reach a listener.
 */
package com.pridevan.plugin.ble.link;

/**
 * Told each state of the Bluetooth adapter, as BluetoothAdapter.STATE_*.
 */
public interface BluetoothStatusListener {

    void onBluetoothStatusChanged(int bluetoothStatus);
}
