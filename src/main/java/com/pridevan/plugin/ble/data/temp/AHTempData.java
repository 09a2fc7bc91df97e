/*
 * Decodes a temperature reading from one of three frame layouts into temperature, mode, sequence
 * number and a timestamp stored in the inherited utc and measureTime fields. The two-argument
 * constructor handles NewSyncDataResp history records. The single-argument constructor tells a
 * 4-byte live frame from an 8-byte-or-longer history record by length. Each path scales raw
 * hundredths to degrees rounded to one decimal and records whether the value is history.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//体温数据
public class AHTempData extends IDeviceData {
    /**
     * Degrees rounded to one decimal place, derived from a raw value in hundredths.
     */
    private float temp;
    private AHTempMode mode;
    private int num;//第几个数
    /**
     * True for stored-history records; false for a live four-byte frame.
     */
    private boolean historyMarker;//是否是历史数据

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public AHTempMode getMode() {
        return mode;
    }

    public void setMode(AHTempMode mode) {
        this.mode = mode;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean isHistoryMarker() {
        return historyMarker;
    }

    public void setHistoryMarker(boolean historyMarker) {
        this.historyMarker = historyMarker;
    }

    @Override
    public String toString() {
        return "AHTempData{" +
                ", temp=" + temp +
                ", mode=" + mode +
                ", measureTime='" + measureTime + '\'' +
                ", utc=" + utc +
                ", num=" + num +
                ", historyMarker=" + historyMarker +
                '}';
    }

    public AHTempData(AHTempCmd cmd, byte[] srcData) {
        this.srcData = srcData;
        // Any other command leaves every parsed field at its default and keeps only srcData.
        if (cmd == AHTempCmd.NewSyncDataResp) {
            this.historyMarker = true;
            ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            // Layout is mode, number, year offset, month, day, hour, minute, second, then a
            // big-endian unsigned 16-bit temperature.
            mode = AHTempMode.getMode(toUnsignedInt(bf.get()));
            num = toUnsignedInt(bf.get());

            // The year arrives as an offset from 2000.
            int year = toUnsignedInt(bf.get()) + 2000;
            int month = toUnsignedInt(bf.get());
            int day = toUnsignedInt(bf.get());
            // A zero day becomes 1 before the timestamp is formatted.
            day = day > 0 ? day : 1;
            int hour = toUnsignedInt(bf.get());
            int minute = toUnsignedInt(bf.get());
            int second = toUnsignedInt(bf.get());

            // For example, raw 0x0E6B is 3691 hundredths, which gives 36.91, and rounding to
            // tenths yields about 36.9.
            int temp = toUnsignedInt(bf.getShort());
            System.err.println("his data=" + ByteUtils.toHexString(srcData) + "; year=" + year + "; month=" + month + "; day=" + day + "; minute=" + minute);
            this.temp = (float) (temp * 0.01);
            this.temp = (float) (Math.round(this.temp * 10) * 0.1);

            // Seconds are included in this layout, whereas the single-argument history layout has
            // no seconds field.
            utc = BTCurrentTime.formatTime(year, month, day, hour, minute, second);
            measureTime = this.formatUtc(utc);
        }
    }

    // 历史数据: Num Year Month(低4位)+Mode(高4位) Day Hour Minute Temp(uint16)
    public AHTempData(byte[] srcData) {
        this.srcData = srcData;
        // Exactly four bytes is a live reading laid out as number, 16-bit temperature, then mode.
        if (srcData != null && srcData.length == 4) {
            //gatt数据
            this.historyMarker = false;
            ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            this.num = toUnsignedInt(bf.get());
            int temp = toUnsignedInt(bf.getShort());
            this.temp = (float) (temp * 0.01);
            this.temp = (float) (Math.round(this.temp * 10) * 0.1);
            this.mode = AHTempMode.getMode(toUnsignedInt(bf.get()));
            // Live frames carry no time, so the current clock in seconds becomes the timestamp.
            utc = System.currentTimeMillis() / 1000;
            measureTime = this.formatUtc(utc);

        } else if (srcData != null && srcData.length >= 8) {
            // Eight or more bytes is a history record: number, year offset, a month-and-mode byte,
            // day, hour, minute, then temperature. Null input and lengths 1 to 3 or 5 to 7 leave
            // every parsed field at its default.
            this.historyMarker = true;
            System.err.println("his data=" + ByteUtils.toHexString(srcData));
            ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            num = toUnsignedInt(bf.get());

            int year = toUnsignedInt(bf.get()) + 2000;
            int monthAndMode = toUnsignedInt(bf.get());
            // The low nibble is the month, with 0 replaced by 1, and the high nibble is the mode,
            // so 0x23 gives month 3 and mode Children.
            int month = (monthAndMode & 0x0f) > 0 ? (monthAndMode & 0x0f) : 1;
            mode = AHTempMode.getMode((monthAndMode & 0xf0) >> 4);
            int day = toUnsignedInt(bf.get());
            day = day > 0 ? day : 1;
            int hour = toUnsignedInt(bf.get());
            int minute = toUnsignedInt(bf.get());

            int temp = toUnsignedInt(bf.getShort());
            System.err.println("his data=" + ByteUtils.toHexString(srcData) + "; year=" + year + "; month=" + month + "; day=" + day + "; minute=" + minute);
            this.temp = (float) (temp * 0.01);
            this.temp = (float) (Math.round(this.temp * 10) * 0.1);

            // This formatTime overload takes no seconds.
            utc = BTCurrentTime.formatTime(year, month, day, hour, minute);
            measureTime = this.formatUtc(utc);
        }
    }

}
