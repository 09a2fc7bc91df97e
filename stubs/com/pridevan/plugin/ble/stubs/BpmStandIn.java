// Stand-in, not the device: a plain AOJ-30B blood-pressure meter played through Robolectric's
// Bluetooth shadows (see AojPeripheral).
package com.pridevan.plugin.ble.stubs;

import android.os.SystemClock;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.device.protocol.AojPacket;
import com.pridevan.plugin.ble.device.protocol.AojProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Takes frames BE B0 len payload crc and answers with frames D0 type len payload crc: its status on
 * StatusSync, cuff pressures and then the result on StartMeasuring, its serial number on GetSn,
 * and config answers. Its clock runs from the time the plug-in sets.
 */
public class BpmStandIn extends AojPeripheral {

    private final int user;
    private final int battery;
    private final String serialNumber;
    private boolean voice;
    private long clockOffset;
    private int[] pressures = new int[0];
    private int[] result = new int[4];
    public int acknowledged;
    public final List<byte[]> payloads = new ArrayList<>();

    public BpmStandIn(String mac, int user, int battery, String serialNumber) {
        super("AOJ-30B", mac, new byte[]{0x03, 0x00, 0x03, 0x1E});
        this.user = user;
        this.battery = battery;
        this.serialNumber = serialNumber;
    }

    /**
     * What the next measurement gives: the cuff pressures on the way, then the result; diastolic
     * and pulse 0 make it an error result with the code in systolic. resultUser 0 leaves the user
     * unset.
     */
    public void setMeasurement(int systolic, int diastolic, int pulse, int resultUser, int... cuffPressures) {
        pressures = cuffPressures;
        result = new int[]{systolic, diastolic, pulse, resultUser};
    }

    @Override
    protected void onWrite(byte[] value) {
        byte[] payload = java.util.Arrays.copyOfRange(value, 3, 3 + value[2]);
        payloads.add(payload);
        int cmd = payload[0] & 0xFF;
        if (cmd == 0xB1) {
            clockOffset = time(payload, 1) * 1000 - SystemClock.uptimeMillis();
        } else if (cmd == 0xD8) {
            send(0xD8, 0, 0, 0, 0, 2, 5, 0x00, 0x05, 0x03, 0x00, user | (voice ? 0x20 : 0) | (battery << 6));
        } else if (cmd == 0xC0) {
            measure();
        } else if (cmd == 0xD6) {
            byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer buffer = ByteBuffer.allocate(sn.length + 2).put((byte) 0xD6).put((byte) sn.length).put(sn);
            notify(frame(buffer.array()));
        } else if (cmd == 0xD9) {
            voice = payload[1] == 0x03 ? payload[2] == 1 : voice;
            send(0xD9, payload[1], payload.length > 2 ? payload[2] : 0);
        } else if (cmd == 0xD7) {
            send(0xD7, payload[1], 0);
        } else if (cmd == 0x00) {
            acknowledged++;
        } else {
            send(0x00, 0x00);
        }
    }

    /**
     * Measures, as on StartMeasuring or a press of the device's own button: the cuff pressures,
     * then the result.
     */
    public void measure() {
        for (int pressure : pressures) {
            send(0xCB, pressure >> 8, pressure, 1);
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(clockOffset + SystemClock.uptimeMillis());
        int year = now.get(Calendar.YEAR);
        send(0xCC, result[0], result[1], result[2], result[3] << 4, year >> 8, year, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    private void send(int... data) {
        byte[] payload = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            payload[i] = (byte) data[i];
        }
        notify(frame(payload));
    }

    /**
     * D0, type, length, payload, then the CRC the plug-in's own frames carry.
     */
    private static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AojPacket.PACKET_CMD_BPM);
        out.write(0x02);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        byte[] bytes = out.toByteArray();
        out.write(AojProtocolUtil.calcChecksum(bytes, bytes.length));
        return out.toByteArray();
    }

    /**
     * A two-byte year, month, day, hour, minute and second, as seconds since the epoch.
     */
    private static long time(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, 7);
        return BTCurrentTime.formatTime(buffer.getShort(), buffer.get(), buffer.get(), buffer.get(), buffer.get(), buffer.get());
    }
}
