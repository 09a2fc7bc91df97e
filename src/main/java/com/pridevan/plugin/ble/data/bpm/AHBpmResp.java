/*
 * Names status codes found in device replies. getResp scans values() and returns Success for any
 * value that matches nothing, so an unrecognised code looks the same as 0x00.
 */
package com.pridevan.plugin.ble.data.bpm;

public enum AHBpmResp {

    Success(0x00),

    Undefined(0xEE),
    Invalid(0xFF),
    TaskBusy(0xFFFF),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    AHBpmResp(int value) {
        this.value = value;
    }

    public static AHBpmResp getResp(int value) {
        for (AHBpmResp resp: values()) {
            if (resp.getValue() == value) {
                return resp;
            }
        }
        return Success;
    }
}
