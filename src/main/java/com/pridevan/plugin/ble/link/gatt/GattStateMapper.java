/*
 * Passes a numeric status straight to BTConnectState.getConnectionStatus, which holds every
 * mapping rule.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.data.BTConnectState;

/**
 * Maps a connect status number to the state reported to the app.
 */
public class GattStateMapper {

    public static BTConnectState fromStatus(int status) {
        return BTConnectState.getConnectionStatus(status);
    }
}
