/*
 * Parses the thermometer's reply to a mode configuration into a mode and a unit byte, and keeps
 * the raw frame in srcData.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//设置温度测量方式，返回结构体
public class AHTempModeData extends IDeviceData {
    private AHTempMode mode;
    private int unit;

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

    @Override
    public String toString() {
        return "AHTempModeResp{" +
                ", mode=" + mode +
                ", unit=" + unit +
                '}';
    }

    //    Mode 测温模式
//    Unit 测温模式2，保留
    public AHTempModeData(byte[] srcData) {
        this.srcData = srcData;
        // Needs at least two bytes: the first is the mode code and the second is the unit, both
        // read unsigned. A shorter frame makes get throw BufferUnderflowException.
        ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        int mode = toUnsignedInt(bf.get());
        this.unit = toUnsignedInt(bf.get());
        // An unrecognised mode code becomes AHTempMode.Unknown instead of failing.
        this.mode = AHTempMode.getMode(mode);
    }

}
