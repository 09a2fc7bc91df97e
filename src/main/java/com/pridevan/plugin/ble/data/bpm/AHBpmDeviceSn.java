/*
 * Parses a serial number reply: a command byte, a length byte, then that many bytes turned into
 * text by ByteUtils.bytesToString. A length of 0 leaves deviceSn null, and a length greater than
 * the remaining bytes makes bb.get throw BufferUnderflowException.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;

public class AHBpmDeviceSn extends IDeviceData{

    private String deviceSn;

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    @Override
    public String toString() {
        return "AHBpmDeviceSn{" +
                "deviceSn='" + deviceSn + '\'' +
                '}';
    }

    public AHBpmDeviceSn(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData);
        cmd = toUnsignedInt(bb.get());
        int snLength = toUnsignedInt(bb.get());
        if(snLength > 0) {
            byte[] snBytes = new byte[snLength];
            bb.get(snBytes, 0, snBytes.length);
            deviceSn = ByteUtils.bytesToString(snBytes);
        }
    }
}
