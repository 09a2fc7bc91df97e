/*
 * Wraps the status integer from the disconnect callback so it can be handed to the device.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * Why a link dropped: the GATT status of the disconnection.
 */
public class DisconnectReason {

    private final int code;

    public DisconnectReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
