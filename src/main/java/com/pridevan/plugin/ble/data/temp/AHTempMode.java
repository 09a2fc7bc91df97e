/*
 * Maps numeric measurement-mode codes from the thermometer to named modes, with Unknown covering
 * code 0 and any unmatched value.
 */
package com.pridevan.plugin.ble.data.temp;

public enum AHTempMode {
    Unknown(0),
    Adult(1),//成人额温
    Children(2),//儿童体表
    Ear(3),//耳温
    Material(4);//物体表面

    private int value;

    public int getValue() {
        return this.value;
    }

    private AHTempMode(int value) {
        this.value = value;
    }

    /**
     * Linear scan of values(); a code such as 7 returns Unknown, never null.
     */
    public static AHTempMode getMode(int value) {
        for (AHTempMode type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return Unknown;
    }

}
