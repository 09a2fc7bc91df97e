/*
 * Names the configuration actions the app can request. These numbers are local identifiers, not
 * wire opcodes: AHBpmConfigSetting.getCmd supplies the bytes actually sent for each one. getConfig
 * scans values() and returns Unknown for any unmatched number.
 */
package com.pridevan.plugin.ble.data.bpm;

public enum AHBpmConfig {
    Unknown(0x0),
    SwitchUser(0x1),
    TimeSync(0x2),
    VoiceControl(0x3),
    StatusSync(0x4),
    StartMeasuring(0x5),
    StopMeasuring(0x6),
    CancelVoicePrompt(0x7),
    OnlineCheck(0x8),
    Response(0x09),

    GetSn(0x0A),
    SystemTime(0x0B),

    PowerOff(0xD0),

    ;

    private int value;

    public int getValue() {
        return value;
    }

    AHBpmConfig(int value) {
        this.value = value;
    }

    public static AHBpmConfig getConfig(int value) {
        for (AHBpmConfig config: values()) {
            if (config.getValue() == value) {
                return config;
            }
        }
        return Unknown;
    }
}
