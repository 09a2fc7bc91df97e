/*
 * Decodes the device status reply into history counts, software and hardware version strings,
 * current user, voice setting and battery level. The constructor reads 12 big-endian bytes in a
 * fixed order. Shorter input throws BufferUnderflowException.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmStatus extends IDeviceData {

    private int historyData2;
    private int historyData1;
    private String softwareVersion;
    private String hardwareVersion;
    private int currentUser;
    private boolean voiceControl;
    private int battery;

    public int getHistoryData2() {
        return historyData2;
    }

    public void setHistoryData2(int historyData2) {
        this.historyData2 = historyData2;
    }

    public int getHistoryData1() {
        return historyData1;
    }

    public void setHistoryData1(int historyData1) {
        this.historyData1 = historyData1;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(int currentUser) {
        this.currentUser = currentUser;
    }

    public boolean isVoiceControl() {
        return voiceControl;
    }

    public void setVoiceControl(boolean voiceControl) {
        this.voiceControl = voiceControl;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public String toString() {
        return "AHBpmInfo{" +
                ", historyData2=" + historyData2 +
                ", historyData1=" + historyData1 +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", currentUser=" + currentUser +
                ", voiceControl=" + voiceControl +
                ", battery=" + battery +
                '}';
    }

    public AHBpmStatus(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        cmd = toUnsignedInt(bb.get());
        // skip four bytes
        bb.getInt();
        // The two history bytes arrive in the order historyData2 first, then historyData1.
        historyData2 = toUnsignedInt(bb.get());
        historyData1 = toUnsignedInt(bb.get());

        // Only bits 0 to 2 of this two-byte field are used, one bit for each version part. So
        // 0x0005 becomes "1.0.1", and each part can only be 0 or 1.
        int softwareVer = toUnsignedInt(bb.getShort());
        int major = ((softwareVer & 0x04) >> 2);
        int minor = ((softwareVer & 0x02) >> 1);
        int patch = ((softwareVer & 0x01) >> 0);
        softwareVersion = String.format("%d.%d.%d", major, minor, patch);

        int hardwareVer = toUnsignedInt(bb.get());
        // Prints the raw software and hardware version values to standard error on every parse.
        System.err.println("ver =" + softwareVer + "; ver=" + hardwareVer);
        // Uses the same three-bit decoding as the software version, applied to one byte; for
        // example, 0x06 gives "1.1.0".
        major = ((hardwareVer & 0x04) >> 2);
        minor = ((hardwareVer & 0x02) >> 1);
        patch = ((hardwareVer & 0x01) >> 0);
        hardwareVersion = String.format("%d.%d.%d", major, minor, patch);

        // Only the low byte of this short is used. Bits 0 to 4 give the user (0 to 31), bit 5 the
        // voice flag and bits 6 and 7 the battery level (0 to 3). For example, 0x00E3 gives user
        // 3, voice on and battery 3.
        int value = toUnsignedInt(bb.getShort());
        currentUser = (value & 0x1F);
        voiceControl = ((value & 0x20) == 0x20);
        battery = ((value & 0xC0) >> 6);
    }
}
