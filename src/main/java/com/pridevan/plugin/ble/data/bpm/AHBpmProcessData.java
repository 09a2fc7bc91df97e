/*
 * Decodes a live sample taken during a measurement: a command byte, a two-byte big-endian pressure
 * and one pulse-state byte, four bytes in all. For example, a command byte followed by 00 96 01
 * gives pressure 150 and pulseState 1. Shorter input throws BufferUnderflowException.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmProcessData extends IDeviceData {
    private int pressure;
    private int pulseState;

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public int getPulseState() {
        return pulseState;
    }

    public void setPulseState(int pulseState) {
        this.pulseState = pulseState;
    }

    @Override
    public String toString() {
        return "AHBpmPressureData{" +
                ", pressure=" + pressure +
                ", pulseState=" + pulseState +
                '}';
    }

    public AHBpmProcessData(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        cmd = toUnsignedInt(bb.get());
        pressure = toUnsignedInt(bb.getShort());
        pulseState = toUnsignedInt(bb.get());
    }
}
