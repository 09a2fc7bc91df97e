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

    /**
     * Layout is a cmd byte, a length byte, then that many serial-number bytes. A zero length
     * leaves deviceSn null; a length past the buffer end throws BufferUnderflowException.
     */
    public AHBpmDeviceSn(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData);
        cmd = toUnsignedInt(bb.get());
        int keyLen = toUnsignedInt(bb.get());
        if(keyLen > 0) {
            byte[] vba = new byte[keyLen];
            bb.get(vba, 0, vba.length);
            deviceSn = ByteUtils.bytesToString(vba);
        }
    }
}
