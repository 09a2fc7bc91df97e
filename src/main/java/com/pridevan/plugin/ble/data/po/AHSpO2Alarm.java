/*
 * Holds upper and lower SpO2 and pulse-rate alarm thresholds. They are either decoded from a
 * four-byte device frame or filled through setters after the empty constructor. AHSpO2AlarmSetting
 * reads the getters to encode the thresholds back into a command.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHSpO2Alarm extends IDeviceData {

    private int maxSpo2;
    private int minSpo2;
    private int maxPulseRate;
    private int minPulseRate;

    public int getMaxSpo2() {
        return maxSpo2;
    }

    public void setMaxSpo2(int maxSpo2) {
        this.maxSpo2 = maxSpo2;
    }

    public int getMinSpo2() {
        return minSpo2;
    }

    public void setMinSpo2(int minSpo2) {
        this.minSpo2 = minSpo2;
    }

    public int getMaxPulseRate() {
        return maxPulseRate;
    }

    public void setMaxPulseRate(int maxPulseRate) {
        this.maxPulseRate = maxPulseRate;
    }

    public int getMinPulseRate() {
        return minPulseRate;
    }

    public void setMinPulseRate(int minPulseRate) {
        this.minPulseRate = minPulseRate;
    }


    @Override
    public String toString() {
        return "AHSpO2Alarm{" +
                ", maxSpo2=" + maxSpo2 +
                ", minSpo2=" + minSpo2 +
                ", maxPulseRate=" + maxPulseRate +
                ", minPulseRate=" + minPulseRate +
                '}';
    }

    /**
     * Reads four unsigned bytes in the order max SpO2, min SpO2, max pulse, min pulse. Byte order
     * has no effect on single-byte reads, and this constructor does not set srcData.
     */
    public AHSpO2Alarm(byte[] bys) {
        ByteBuffer bf = ByteBuffer.wrap(bys).order(ByteOrder.BIG_ENDIAN);
        maxSpo2 = toUnsignedInt(bf.get());
        minSpo2 = toUnsignedInt(bf.get());
        maxPulseRate = toUnsignedInt(bf.get());
        minPulseRate = toUnsignedInt(bf.get());
    }

    /**
     * Leaves all thresholds at 0 for callers that fill them through setters before handing the
     * object to AHSpO2AlarmSetting.
     */
    public AHSpO2Alarm() {
    }
}
