package com.pridevan.plugin.ble;

import android.bluetooth.BluetoothDevice;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

/**
 * abstract to listening the scan callback
 */
public abstract class OnSearchingListener {

    /**
     * method to get the result from system connected paired device
     *
     * @param deviceName
     * @param deviceAddress
     */
    public void onSystemConnectedDevice(String deviceName, String deviceAddress) {
        // do nothing with this method
    }

    /**
     * Every callback here has an empty body, so a subclass overrides only the events it cares
     * about and the rest are silently ignored.
     */
    public void onSystemBondDevice(BluetoothDevice device) {
    }

    /**
     * method of callback for scanning the device found
     *
     * @param device
     */
    public void onBluetoothDeviceFound(BluetoothDevice device) {
    }

    /**
     * method for callback the results when scanned finished
     *
     * @param deviceInfo
     */
    public void onSearchResults(BTDeviceInfo deviceInfo) {
    }

}
