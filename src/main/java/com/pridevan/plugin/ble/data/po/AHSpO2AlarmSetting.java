/*
 * Builds the payload that turns SpO2 alarms off, or on with thresholds. The constructor chosen
 * sets option, and encodeCmdBytes combines option with the attached AHSpO2Alarm to produce the
 * bytes. getCmd reports command 128 in both cases.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 血氧通知开关设置
 */
public class AHSpO2AlarmSetting extends BTDeviceSyncSetting {
    //    0x01：关
//    0x02：开
    private int option;//0关1开
    /**
     * Thresholds to send; they are consulted only when option is nonzero.
     */
    private AHSpO2Alarm alarm;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public AHSpO2Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(AHSpO2Alarm alarm) {
        this.alarm = alarm;
    }

    /**
     * 关
     */
    public AHSpO2AlarmSetting() {
        this.option = 0;
    }

    /**
     * 设置开
     *
     * @param setting 告警阈值
     */
    public AHSpO2AlarmSetting(AHSpO2Alarm setting) {
        this.option = 1;
        this.alarm = setting;
    }

    @Override
    public String toString() {
        return "AHSpO2AlarmSetting{" +
                "option=" + option +
                ", alarm=" + alarm +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Off, or on without thresholds, both encode as the single byte 0x01.
        if (option == 0 || alarm == null) {
            return new byte[]{0x01};
        }

        if (alarm != null) {
            // On encodes as 0x02 followed by the four thresholds truncated to bytes, five bytes in
            // all. For example, thresholds 98, 90, 120, 50 give 02 62 5A 78 32.
            ByteBuffer bf = ByteBuffer.allocate(20);
            bf.put((byte) 0x02);

            bf.put((byte) alarm.getMaxSpo2());
            bf.put((byte) alarm.getMinSpo2());
            bf.put((byte) alarm.getMaxPulseRate());
            bf.put((byte) alarm.getMinPulseRate());

            return Arrays.copyOf(bf.array(), bf.position());
        }
        return null;
    }

    @Override
    public int getCmd() {
        // Sets the inherited cmd field as a side effect before returning it.
        this.cmd = 128;
        return this.cmd;
    }

}
