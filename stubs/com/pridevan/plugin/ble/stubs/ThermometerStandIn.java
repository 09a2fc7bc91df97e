// Stand-in, not the device: a plain AOJ-20A thermometer played through Robolectric's Bluetooth
// shadows (see AojPeripheral).
package com.pridevan.plugin.ble.stubs;

import com.pridevan.plugin.ble.data.temp.AHTempCmd;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes frames AA 01 cmd len data xor, and answers them in the layouts AojPacket parses: its status
 * on QueryStatus, its history records and then an empty SyncDataResp on SyncData, its mode on
 * ConfigMode, and a live reading or an error frame on StartMeasuring.
 */
public class ThermometerStandIn extends AojPeripheral {

    private static final int FROM_DEVICE = 0x02;

    private int mode;
    private int unit;
    private final int battery;
    private final int version;
    private final List<byte[]> records = new ArrayList<>();
    private int reading;
    private int errorCode;
    public final List<Integer> commands = new ArrayList<>();

    public ThermometerStandIn(String mac, int mode, int battery, int version) {
        super("AOJ-20A", mac, new byte[]{0x01, 0x00, 0x01, 0x14});
        this.mode = mode;
        this.battery = battery;
        this.version = version;
    }

    /**
     * A stored record, as its time, mode and temperature in hundredths of a degree.
     */
    public void addRecord(int year, int month, int day, int hour, int minute, int recordMode, int temperature) {
        records.add(new byte[]{(byte) (records.size() + 1), (byte) (year - 2000), (byte) ((recordMode << 4) | month),
                (byte) day, (byte) hour, (byte) minute, (byte) (temperature >> 8), (byte) temperature});
    }

    /**
     * What the next measurement gives: a temperature in hundredths of a degree, or, with an error
     * code above 0, that error.
     */
    public void setMeasurement(int temperature, int error) {
        reading = temperature;
        errorCode = error;
    }

    @Override
    protected void onWrite(byte[] value) {
        AHTempCmd cmd = AHTempCmd.getCmd(value[2] & 0xFF);
        commands.add(cmd.getValue());
        if (cmd == AHTempCmd.QueryStatus) {
            notify(frame(AHTempCmd.QueryStatusResp, true, mode, battery, version));
        } else if (cmd == AHTempCmd.SyncData) {
            for (byte[] record : records) {
                notify(frame(AHTempCmd.SyncDataResp, true, record));
            }
            notify(frame(AHTempCmd.SyncDataResp, true));
        } else if (cmd == AHTempCmd.ConfigMode) {
            mode = value[4];
            unit = value[5];
            notify(frame(AHTempCmd.ConfigModeResp, true, mode, unit));
        } else if (cmd == AHTempCmd.StartMeasuring && errorCode > 0) {
            notify(frame(AHTempCmd.ErrorDataResp, false, errorCode));
        } else if (cmd == AHTempCmd.StartMeasuring) {
            notify(frame(AHTempCmd.StartMeasuringResp, false, 1, reading >> 8, reading, mode));
        }
    }

    private static byte[] frame(AHTempCmd cmd, boolean withLength, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return frame(cmd, withLength, bytes);
    }

    /**
     * AA, type, cmd, the length when the cmd has one, the data, then the XOR of all but AA.
     */
    private static byte[] frame(AHTempCmd cmd, boolean withLength, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(FROM_DEVICE);
        out.write(cmd.getValue());
        if (withLength) {
            out.write(data.length);
        }
        out.write(data, 0, data.length);
        int xor = 0;
        byte[] bytes = out.toByteArray();
        for (int i = 1; i < bytes.length; i++) {
            xor ^= bytes[i];
        }
        out.write(xor);
        return out.toByteArray();
    }
}
