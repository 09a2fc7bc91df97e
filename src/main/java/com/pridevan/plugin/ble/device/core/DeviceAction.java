/*
 * Names each stage of a connected device's startup work, ending with waiting for disconnect.
 */
package com.pridevan.plugin.ble.device.core;

/**
 * Steps of a device's startup queue.
 */
public enum DeviceAction {
    READ_DEVICE_INFO,
    ENABLE_CHARACTERISTIC,
    WRITE_UTC_TIME,
    GET_STATUS,
    SYNC_STATUS,
    GET_HISTORY_DATA,
    WAITING_FOR_DISCONNECT
}
