/*
 * Immutable bundle that carries one pushed setting from the plug-in to the device's write path,
 * keyed so the success or failure can be reported back.
 */
package com.pridevan.plugin.ble.device.logic.push;

/**
 * A setting on its way to a device: its command, its encoded bytes and the key its result is
 * reported under.
 */
public class PushMessage {

    private final int cmd;
    private final byte[] data;
    private final String msgKey;

    public PushMessage(int cmd, byte[] data, String msgKey) {
        this.cmd = cmd;
        // The array is kept as given, so later changes the caller makes to it show through.
        this.data = data;
        this.msgKey = msgKey;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }

    public String getMsgKey() {
        return msgKey;
    }
}
