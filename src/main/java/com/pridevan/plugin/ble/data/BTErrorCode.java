/*
 * Push results; getCode gives the number that OnSettingListener.onFailure receives.
 */
package com.pridevan.plugin.ble.data;

public enum BTErrorCode {
    Success(0),
    ManagerStateError(1),
    DeviceUnsupported(2);

    private int code;

    public int getCode() {
        return code;
    }

    BTErrorCode(int code) {
        this.code = code;
    }
}
