/*
 * Static helpers for the protocol's byte handling: unsigned reads, hex text in both directions,
 * and UTF-8 text decoding.
 */
package com.pridevan.plugin.ble.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

    public static int toUnsignedInt(byte value) {
        // Masking undoes sign extension: (byte) 0xFF widens to -1 as an int but gives 255 here.
        return value & 0xFF;
    }

    /**
     * Hex text, upper or lower case, to bytes; null for null text or an odd or non-hex text.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a non-hex character, which is caught below; an empty
            // text passes the checks and yields an empty array.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "3A" gives high 3 and low 10, so the byte 0x3A; "ff" gives 0xFF, stored as
            // -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Bytes to upper-case hex text with no separators; null gives null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter prints a negative Byte as its unsigned value, so -1 becomes "FF" and every
            // byte takes exactly two digits.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static String bytesToString(byte[] bytes) {
        // trim drops leading and trailing spaces and control characters, including NUL characters
        // decoded from zero bytes.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8).trim();
    }
}
