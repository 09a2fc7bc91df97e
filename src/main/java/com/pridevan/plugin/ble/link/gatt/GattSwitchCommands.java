/*
 * Gives each queued GATT step and each completion marker a fixed numeric code.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * GATT operations a device queues, and the events that mark a group of them done.
 */
public enum GattSwitchCommands {
    ReadCharacteristic(0x01),
    WriteCharacteristic(0x02),
    EnableCharacteristic(0x03),
    DisableCharacteristic(0x04),
    /**
     * Each done code is its operation's code plus 0x10; WriteCharacteristic has no done marker.
     */
    ReadDone(0x11),
    EnableDone(0x13),
    DisableDone(0x14);

    private int code;

    public int getCode() {
        return code;
    }

    GattSwitchCommands(int code) {
        this.code = code;
    }
}
