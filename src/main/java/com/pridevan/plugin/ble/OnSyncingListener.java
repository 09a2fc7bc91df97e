package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * abstract class for device syncing listening
 */
public abstract class OnSyncingListener {

    /**
     * abstract interface for update the device information probe getting from the remote device
     *
     * @param deviceKey
     * @param deviceInfo
     */
    public void onDeviceInfoUpdate(String deviceKey, BTDeviceInfo deviceInfo) {
    }

    /**
     * Empty by default like the other callbacks, so a subclass that only tracks state changes can
     * leave data updates unhandled.
     */
    public void onDeviceDataUpdate(String device, IDeviceData deviceData) {
    }

    /**
     * abstract interface for update the syncing state while state changed
     *
     * @param device       device identifier
     * @param stateMessage the instance of new device state constant
     */
    public void onStateChanged(String device, BTConnectState stateMessage) {

    }

}
