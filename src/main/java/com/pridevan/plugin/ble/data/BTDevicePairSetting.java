/*
 * Carries the data for one pairing step: the scanned device, its MAC, the command to run and a
 * free-form payload for that command. The MAC can be given alone through the string constructor,
 * with the device set later.
 */
package com.pridevan.plugin.ble.data;

/**
 * 扫描设备配对时提供的设置数据
 */
public class BTDevicePairSetting {

    private BTDeviceInfo device; //扫描到的设备
    private String deviceMac;     //设备MAC
    private BTPairCommand pairCmd;      //配对要执行的命令
    private Object obj;     //配对执行命令携带的数据

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public BTDeviceInfo getDevice() {
        return device;
    }

    public void setDevice(BTDeviceInfo device) {
        this.device = device;
    }

    public BTPairCommand getPairCmd() {
        return pairCmd;
    }

    public void setPairCmd(BTPairCommand pairCmd) {
        this.pairCmd = pairCmd;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "LSDevicePairSetting{" +
                "deviceMac='" + deviceMac + '\'' +
                ", pairCmd=" + pairCmd +
                ", obj=" + obj +
                ", device=" + device +
                '}';
    }

    public BTDevicePairSetting(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public BTDevicePairSetting() {
    }

    /**
     * Same as toString but leaves out the device, which keeps log lines short when the full device
     * description is not needed.
     */
    public String logString() {
        return "LSDevicePairSetting{" +
                "deviceMac='" + deviceMac + '\'' +
                ", pairCmd=" + pairCmd +
                ", obj=" + obj +
                '}';
    }
}
