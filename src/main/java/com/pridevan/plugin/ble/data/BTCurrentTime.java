/*
 * Converts between calendar fields in the phone's default time zone and epoch seconds, or the byte
 * arrays the devices take.
 */
package com.pridevan.plugin.ble.data;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The phone's local time, to and from the byte layouts the devices use.
 */
public class BTCurrentTime {

    /**
     * Local date and time to seconds since the epoch.
     */
    public static long formatTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time's fields, milliseconds included, so only the given fields
        // count; the month passed in is one-based, while Calendar's is zero-based.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis() / 1000;
    }

    public static long formatTime(int year, int month, int day, int hour, int minute) {
        return formatTime(year, month, day, hour, minute, 0);
    }

    /**
     * Now as a two-byte big-endian year, then month, day, hour, minute and second.
     */
    public static byte[] getBpmTime() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The year's high byte comes first, then its low byte; the month is shifted back to
        // one-based.
        return new byte[]{(byte) (year >> 8), (byte) year, (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    /**
     * The system time of a blood-pressure meter is set in the same layout as its clock.
     */
    public static byte[] getBpmSystemTime() {
        return getBpmTime();
    }

    /**
     * Now as year less 2000, month, day, hour and minute, and the second when withSecond is set.
     */
    public static byte[] getAojProtocolTime(boolean withSecond) {
        Calendar now = Calendar.getInstance();
        byte[] time = new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
        // Hours are in 24-hour form; copyOf to five bytes drops only the trailing second.
        return withSecond ? time : Arrays.copyOf(time, 5);
    }
}
