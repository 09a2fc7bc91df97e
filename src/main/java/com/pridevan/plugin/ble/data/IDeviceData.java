/*
 * Subclasses fill cmd, utc and measureTime, reading payload bytes with toUnsignedInt and turning
 * utc into text with formatUtc; srcData and broadcastId are set from outside.
 */
package com.pridevan.plugin.ble.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every data object a device reports: the frame it came from, its command, its time and
 * the broadcast ID of the device that sent it.
 */
public abstract class IDeviceData {

    protected byte[] srcData;
    protected int cmd;
    protected long utc; //seconds since the epoch
    protected String measureTime;
    protected String broadcastId;

    public int getCmd() {
        return cmd;
    }

    public long getUtc() {
        return utc;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    /**
     * Java bytes are signed; masking gives 0 to 255, so 0xC8 reads as 200 rather than -56.
     */
    protected int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    protected int toUnsignedInt(short value) {
        return value & 0xFFFF;
    }

    /**
     * Local date and time of an epoch-seconds value, as "yyyy-MM-dd HH:mm:ss".
     */
    protected String formatUtc(long utc) {
        // utc is in seconds while Date takes milliseconds; the text uses the phone's default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(utc * 1000));
    }
}
