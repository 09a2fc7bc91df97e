/*
 * Lists thermometer command codes, with requests in 0xD_ and responses in 0xC_ sharing the low
 * nibble. It supports lookup from a raw code and from a response back to its request.
 */
package com.pridevan.plugin.ble.data.temp;

public enum AHTempCmd {
    Unknown(0x00),
    //aoj 命令类型
    StartMeasuring(0xD1),
    SyncTime(0xD2),
    SyncData(0xD3),
    ClearData(0xD4),
    QueryStatus(0xD5),
    ConfigMode(0xD6),
    NewSyncTime(0xD8),  //同步时间2
    NewSyncData(0xD9),   //同步历史数据2
    NewStartMeasuring(0xDA),  //开关测量2

    //aoj 命令类型 response
    StartMeasuringResp(0xC1),
    SyncTimeResp(0xC2),
    SyncDataResp(0xC3),
    ClearDataResp(0xC4),
    QueryStatusResp(0xC5),
    ConfigModeResp(0xC6),
    NewSyncTimeResp(0xC8),
    NewSyncDataResp(0xC9),
    NewStartMeasuringResp(0xCA),
    ErrorDataResp(0xCE);//错误数据

    private int value;

    public int getValue() {
        return this.value;
    }

    private AHTempCmd(int value) {
        this.value = value;
    }

    /**
     * Linear search over values(). Any unmatched code returns Unknown rather than null.
     */
    public static AHTempCmd getCmd(int value) {
        for (AHTempCmd type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return Unknown;
    }

    public static AHTempCmd getRequestCmd(AHTempCmd respCmd) {
        if (respCmd == ErrorDataResp) {//该命令没有请求
            return Unknown;
        }
        // Keeps the low nibble and forces the high nibble to D, so SyncDataResp 0xC3 maps to 0xD3
        // SyncData. A response with no matching request comes back as Unknown.
        return getCmd(0xD0 | (0x0F & respCmd.getValue()));
    }

}
