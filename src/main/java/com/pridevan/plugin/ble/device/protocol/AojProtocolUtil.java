/*
 * Holds two stateless helpers for the AOJ protocol: an 8-bit CRC used when framing outgoing
 * packets, and a device-type lookup. The lookup tries an exact model name first and falls back to
 * a hex string of device data.
 */
package com.pridevan.plugin.ble.device.protocol;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class AojProtocolUtil {
    /**
     * Keys are exact upper-case model names and lookup uses the upper-cased device name, so
     * "aoj-70b" matches but "AOJ-70B-X" does not.
     */
    private static Map<String, BTDeviceType> deviceTypeMap;

    static {
        deviceTypeMap = new ConcurrentSkipListMap<>();
        deviceTypeMap.put("AOJ-20A", BTDeviceType.Thermometer);
        deviceTypeMap.put("AOJ-70A", BTDeviceType.Oximeter);
        deviceTypeMap.put("AOJ-70B", BTDeviceType.Oximeter);
        deviceTypeMap.put("AOJ-70C", BTDeviceType.Oximeter);
        deviceTypeMap.put("AOJ-70D", BTDeviceType.Oximeter);
        deviceTypeMap.put("AOJ-30B", BTDeviceType.BloodPressureMeter);
    }


    /**
     * Bitwise CRC-8 that processes the low bit first, starts from 0 and applies no final XOR.
     * Example: the single byte 0x01 goes through eight shift steps and yields 0x5E.
     */
    static public int calcChecksum(byte[] payload, int payloadLen) {
        int crc = 0;
        int polynom = 0x8c;    // reflected form of x^8 + x^5 + x^4 + 1 (0x31)
        for (int i = 0; i < payloadLen; i++) {
            crc ^= ByteUtils.toUnsignedInt(payload[i]);
            for (int byte8 = 0; byte8 < 8; byte8++) {
                if ((crc & 1) == 1) {
                    crc = crc >> 1;
                    crc = crc ^ polynom;
                    crc = ByteUtils.toUnsignedInt((byte) crc);
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    static public int identifyDeviceType(String deviceName, String deviceData) {
        if (deviceName != null && deviceName.length() > 0) {
            String key = deviceName.toUpperCase();
            // strategy 0
            if (deviceTypeMap.containsKey(key)) {
                return deviceTypeMap.get(key).getValue();
            }
        }

        // strategy 1
        if (deviceData == null || deviceData.length() == 0)
            return BTDeviceType.Unknown.getValue();

        byte[] dataBytes = ByteUtils.hexToBytes(deviceData);
        if (dataBytes == null || dataBytes.length < 7)
            return BTDeviceType.Unknown.getValue();

        // When the hex decodes to at least 7 bytes, the first decoded byte is returned as the type
        // value; shorter or undecodable data gives Unknown.
        return ByteUtils.toUnsignedInt(dataBytes[0]);
    }
}
