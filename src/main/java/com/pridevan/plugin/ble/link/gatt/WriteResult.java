/*
 * Describes one written packet so completion can be tracked per command and, for pushed settings,
 * reported under the setting's key.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * One written packet of a command: its place among the command's packets, and the message key of
 * the pushed setting it carries, null for the device's own commands.
 */
public class WriteResult {

    private final int packetIndex;
    private final int packetCount;
    private final String msgKey;

    public WriteResult(int packetIndex, int packetCount, String msgKey) {
        this.packetIndex = packetIndex;
        this.packetCount = packetCount;
        this.msgKey = msgKey;
    }

    /**
     * Any non-null key marks a pushed setting. Example: a command split into three packets gives
     * indices 1, 2 and 3 with count 3, and index 3 is the last.
     */
    public boolean isSetting() {
        return msgKey != null;
    }

    /**
     * Counted from 1; the last packet has the index getPacketCount gives.
     */
    public int getPacketIndex() {
        return packetIndex;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public String getMsgKey() {
        return msgKey;
    }
}
