/*
 * Numbers each supported device category; getDeviceType checks every constant and returns Unknown
 * for any code not listed, such as 5 or -1.
 */
package com.pridevan.plugin.ble.data;

public enum BTDeviceType {
    Unknown(0),
    Thermometer(1),
    Oximeter(2),
    BloodPressureMeter(3),
    DigitalThermometer(4);

    public int getValue() {
        return value;
    }

    private int value;

    BTDeviceType(int value) {
        this.value = value;
    }

    public static BTDeviceType getDeviceType(int type) {
        BTDeviceType result = Unknown;
        for (BTDeviceType state : BTDeviceType.values()) {
            if (type == state.getValue()) {
                result = state;
                break;
            }
        }
        return result;
    }
}
