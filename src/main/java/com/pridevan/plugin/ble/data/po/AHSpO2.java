/*
 * Parses an oximeter reading into pulse rate, blood oxygen and perfusion index, reading each byte
 * as unsigned, and keeps the raw frame in srcData.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHSpO2 extends IDeviceData {

    private int value;//blood oxygen
    private int pulseRate;//Pulse rate (times/minute)
    private float pi;//Perfusion index (raw value * 0.1)

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public float getPi() {
        return pi;
    }

    public void setPi(float pi) {
        this.pi = pi;
    }

    @Override
    public String toString() {
        return "AHSpO2{" +
                ", value=" + value +
                ", pulseRate=" + pulseRate +
                ", pi=" + pi +
                '}';
    }

    //gatt 数据类型
    public AHSpO2(byte[] srcData) {
        this.srcData = srcData;

        ByteBuffer bf = ByteBuffer.wrap(this.srcData).order(ByteOrder.LITTLE_ENDIAN);
        // The first byte is pulse rate, the second is oxygen and the third is PI. A frame shorter
        // than three bytes makes get throw BufferUnderflowException.
        this.pulseRate = toUnsignedInt(bf.get());
        value = toUnsignedInt(bf.get());
        // PI arrives in tenths, so a raw byte of 25 gives 2.5 after the 0.1 scale and float cast.
        pi = (float) (toUnsignedInt(bf.get()) * 0.1);
    }


}
