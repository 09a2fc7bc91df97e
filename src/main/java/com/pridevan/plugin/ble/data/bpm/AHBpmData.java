/*
 * Decodes a blood pressure measurement record into readings, a user number and a timestamp. The
 * constructor reads a fixed 13-byte big-endian layout: command, systolic, diastolic, pulse, a flag
 * byte, a two-byte year and five one-byte time fields. An array shorter than that throws
 * BufferUnderflowException.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmData extends IDeviceData {

    private int systolic;
    private int diastolic;
    private int pulse;
    private boolean irregularPulse;
    private int userNumber;

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public boolean isIrregularPulse() {
        return irregularPulse;
    }

    public void setIrregularPulse(boolean irregularPulse) {
        this.irregularPulse = irregularPulse;
    }

    @Override
    public String toString() {
        return "AHBpmData{" +
                ", systolic=" + systolic +
                ", diastolic=" + diastolic +
                ", pulse=" + pulse +
                ", userNumber=" + userNumber +
                ", irregularPulse=" + irregularPulse +
                ", measureTime='" + measureTime + '\'' +
                ", utc=" + utc +
                '}';
    }

    public AHBpmData(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        cmd = toUnsignedInt(bb.get());
        systolic = toUnsignedInt(bb.get());
        diastolic = toUnsignedInt(bb.get());
        pulse = toUnsignedInt(bb.get());
        // The flag byte packs two values: bit 0 is the irregular-pulse flag and the high nibble is
        // the user. For example, 0x31 gives irregularPulse=true and userNumber=3; bits 1 to 3 are
        // ignored.
        int value = toUnsignedInt(bb.get());
        irregularPulse = ((value & 0x01) == 1);
        userNumber = (value & 0xF0) >> 4;

        int year = toUnsignedInt(bb.getShort());
        int month = toUnsignedInt(bb.get());
        int day = toUnsignedInt(bb.get());
        int hour = toUnsignedInt(bb.get());
        int min = toUnsignedInt(bb.get());
        int sec = toUnsignedInt(bb.get());
        // utc comes from BTCurrentTime.formatTime and measureTime is derived from utc, so utc must
        // be assigned first.
        utc = BTCurrentTime.formatTime(year, month, day, hour, min, sec);
        measureTime = formatUtc(utc);
    }

    /**
     * A record is treated as a failed measurement when diastolic and pulse are both zero, whatever
     * the systolic value.
     */
    public boolean isError() {
        return diastolic == 0 && pulse == 0;
    }
}
