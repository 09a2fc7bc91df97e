/*
 * Decodes the thermometer status reply into mode, a battery level code and a dotted version
 * string. toString turns the battery code into a rough percentage through formatBattery.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 设备状态
public class AHTempStatus extends IDeviceData {
    private AHTempMode mode;
    private int battery;
    private String version;

    public AHTempMode getMode() {
        return mode;
    }

    public void setMode(AHTempMode mode) {
        this.mode = mode;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "AHTempStatus{" +
                ", mode=" + mode +
                ", battery=" + formatBattery(battery) +
                ", version='" + version + '\'' +
                '}';
    }

    //    Mode 测温模式
//    Battery 电量
//    Version 版本号
    public AHTempStatus(byte[] srcData) {
        this.srcData = srcData;
        // A null or empty frame leaves mode, battery and version at null, 0 and null.
        if (srcData == null || srcData.length <= 0) {
            return;
        }
        ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        int mode = toUnsignedInt(bf.get());
        this.mode = AHTempMode.getMode(mode);
        this.battery = toUnsignedInt(bf.get());

        int version = toUnsignedInt(bf.get());
        //版本号
        int major = version / 100;
        int minor = version / 10 % 10;
        int patch = version % 10;
        this.version = String.format("%d.%d.%d", major, minor, patch);
    }

    /**
     * Only the codes 0xA0, 0x80 and 0x50 map to specific levels; every other value, including 0,
     * is shown as <=10%.
     */
    private String formatBattery(int battery) {
        //电量
        if (battery == 0xA0) {
            return "100%";
        } else if (battery == 0x80) {
            return ">=80%";
        } else if (battery == 0x50) {
            return ">=50%";
        } else {
            return "<=10%";
        }
    }

}
