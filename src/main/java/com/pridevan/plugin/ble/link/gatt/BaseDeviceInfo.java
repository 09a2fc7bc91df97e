/*
 * Abstract view of a device that gives GATT code its MAC, advertisement, reconnect delay and type
 * without tying it to the data classes.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * What the link layer needs to know of a device to connect it.
 */
public abstract class BaseDeviceInfo {

    protected abstract String getDeviceMac();

    protected abstract String getAdvertisementData();

    /**
     * Milliseconds to wait before a dropped link is connected again.
     */
    protected abstract int getConnectionInterval();

    protected abstract int getType();
}
