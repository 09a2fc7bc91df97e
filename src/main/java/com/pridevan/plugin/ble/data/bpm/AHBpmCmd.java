/*
 * Maps opcode numbers of the blood pressure device protocol to named commands. getCmd scans
 * values() in order and returns Unknown when nothing matches, so callers never receive null.
 */
package com.pridevan.plugin.ble.data.bpm;

public enum AHBpmCmd {

    Unknown(0x00),

    Login(0xB0),
    SyncTime(0xB1),
    StartMeasuring(0xC0),
    StopMeasuring(0xC1),
    StopVoiceBroadcast(0xC2),
    RealTimeData(0xC3),
    MeasurementResults(0xCC),
    PowerOff(0xD0),
    BluetoothStatus(0xD1),

    DataProcess(0xD7),
    DeviceConfig(0xD9),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    AHBpmCmd(int value) {
        this.value = value;
    }

    public static AHBpmCmd getCmd(int value) {
        for (AHBpmCmd cmd: values()) {
            if (cmd.getValue() == value) {
                return cmd;
            }
        }
        return Unknown;
    }
}
