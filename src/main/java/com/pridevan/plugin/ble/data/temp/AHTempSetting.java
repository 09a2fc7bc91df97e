/*
 * Builds framed thermometer commands from an AHTempCmd code held in the inherited cmd field.
 * encodeCmdBytes picks the payload by command: protocol time for SyncTime or NewSyncTime, mode and
 * unit for ConfigMode, and empty otherwise. formatBytes then wraps each body with a 0xAA lead byte
 * and an XOR checksum. Mode must be set before a ConfigMode command is encoded.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHTempSetting extends BTDeviceSyncSetting {

    private AHTempMode mode;//测量模式
    private int unit;     //测量单位

    public AHTempMode getMode() {
        return mode;
    }

    public void setMode(AHTempMode mode) {
        this.mode = mode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public AHTempSetting(AHTempCmd cmd) {
        // Only the numeric code is kept, so getCmd and encodeCmdBytes compare it against AHTempCmd
        // values.
        this.cmd = cmd.getValue();

    }

    @Override
    public String toString() {
        return "AHTempSetting{" +
                "mode=" + mode +
                ", unit=" + unit +
                '}';
    }


    // 帧格式: 0xAA 01 cmd len [data] Xor(01 cmd len [data])
    @Override
    public byte[] encodeCmdBytes() {
        if (cmd == AHTempCmd.SyncTime.getValue()) {
            //体表体温--设置时间
            byte[] timeBys = BTCurrentTime.getAojProtocolTime(false);

            ByteBuffer bf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bf.put((byte) 0x01);
            bf.put((byte) cmd);
            bf.put((byte) timeBys.length);
            bf.put(timeBys);

            return formatBytes(Arrays.copyOf(bf.array(), bf.position()));
        }


        if (cmd == AHTempCmd.NewSyncTime.getValue()) {
            //体表体温--设置时间2
            byte[] timeBys = BTCurrentTime.getAojProtocolTime(true);

            ByteBuffer bf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bf.put((byte) 0x01);
            bf.put((byte) cmd);
            bf.put((byte) timeBys.length);
            bf.put(timeBys);

            return formatBytes(Arrays.copyOf(bf.array(), bf.position()));
        }

        // The ConfigMode body is 01 D6 02 followed by mode and unit. getMode() must be non-null
        // here, or a NullPointerException is thrown.
        if (cmd == AHTempCmd.ConfigMode.getValue()) {
            ByteBuffer bf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bf.put((byte) 0x01);//发送外设的数据都是1
            bf.put((byte) cmd);

            bf.put((byte) 0x02);
            bf.put((byte) this.getMode().getValue());
            bf.put((byte) unit);

            return formatBytes(Arrays.copyOf(bf.array(), bf.position()));
        }

        // Every other command, QueryStatus for example, sends a zero-length payload, giving 01 D5
        // 00.
        ByteBuffer bf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        bf.put((byte) 0x01);//发送外设的数据都是1
        bf.put((byte) cmd);
        bf.put((byte) 0x00);

        return formatBytes(Arrays.copyOf(bf.array(), bf.position()));
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    /**
     * XORs every byte of the body, including the leading 01. Sign extension of negative bytes only
     * sets bits above the low byte, and the caller drops those when it casts to byte.
     */
    private int checkXor(byte[] bys) {
        int check = 0;
        //校验
        for (byte b : bys) {
            check = check ^ b;
        }
        return check;
    }

    /**
     * For example, body 01 D5 00 gives checksum 0xD4 and frame AA 01 D5 00 D4; the 0xAA lead byte
     * lies outside the checksum.
     */
    private byte[] formatBytes(byte[] bys) {
        //校验
        int xor = checkXor(bys);

        //格式化
        ByteBuffer bf = ByteBuffer.allocate(2 + bys.length).order(ByteOrder.LITTLE_ENDIAN);
        bf.put((byte) 0xAA);
        bf.put(bys);
        bf.put((byte) xor);

        bys = bf.array();
        bys = Arrays.copyOf(bys, bf.position());
        return bys;
    }

}
