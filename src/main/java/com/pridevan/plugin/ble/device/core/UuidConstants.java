/*
 * Builds the fixed UUIDs used to read the device-information serial number, to reach the AOJ
 * service with its write and notify characteristics, and to reach the notification config
 * descriptor.
 */
package com.pridevan.plugin.ble.device.core;

import java.util.UUID;

public class UuidConstants {

    public static final UUID DEVICEINFO_SERVICE_UUID = fromShortUuid("180A");
    public static final UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = fromShortUuid("2A25");

    public static final UUID SERVICE_UUID_AOJ = fromShortUuid("FFE0");
    public static final UUID CHARACTERISTIC_UUID_WRITE_AOJ = fromShortUuid("FFE1");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_AOJ = fromShortUuid("FFE2");

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = fromShortUuid("2902");

    /**
     * A 16-bit UUID such as "2A23" on the Bluetooth base UUID.
     */
    public static UUID fromShortUuid(String shortUuid) {
        // Example: "FFE0" yields 0000FFE0-0000-1000-8000-00805F9B34FB, which UUID.toString prints
        // in lower case, as the search test expects.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }
}
