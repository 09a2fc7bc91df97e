// Stand-in, not the device: a plain AOJ-70B pulse oximeter played through Robolectric's Bluetooth
// shadows (see AojPeripheral).
package com.pridevan.plugin.ble.stubs;

import com.pridevan.plugin.ble.device.protocol.AojPacket;

/**
 * Sends SpO2 and pulse (0x81), plethysmogram (0x80) and alarm-limit (0x82) frames, and takes the
 * alarm setting: 01 turns the alarm off, 02 and four limits set them, answered with the new limits.
 */
public class OximeterStandIn extends AojPeripheral {

    public boolean alarmOn;

    public OximeterStandIn(String mac) {
        super("AOJ-70B", mac, new byte[]{0x02, 0x00, 0x02, 0x46});
    }

    /**
     * One reading, PI in tenths; false while notifications are off.
     */
    public boolean measure(int spo2, int pulseRate, int piTenths) {
        return notify(new byte[]{(byte) (AojPacket.PACKET_CMD_PO + 1), (byte) pulseRate, (byte) spo2, (byte) piTenths});
    }

    /**
     * Waveform samples and the battery level, then a check byte.
     */
    public boolean wave(int battery, int... samples) {
        byte[] frame = new byte[samples.length + 3];
        frame[0] = (byte) AojPacket.PACKET_CMD_PO;
        for (int i = 0; i < samples.length; i++) {
            frame[i + 1] = (byte) samples[i];
        }
        frame[samples.length + 1] = (byte) battery;
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return notify(frame);
    }

    @Override
    protected void onWrite(byte[] value) {
        alarmOn = value[0] == 0x02;
        if (alarmOn) {
            notify(new byte[]{(byte) (AojPacket.PACKET_CMD_PO + 2), value[1], value[2], value[3], value[4]});
        }
    }
}
