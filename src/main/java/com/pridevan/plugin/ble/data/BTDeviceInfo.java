/*
 * Holds what is known about one scanned BLE device: advertisement fields, identifiers, versions,
 * signal strength and connection settings. It travels between Android components as a Parcelable,
 * writing and reading its fields in one fixed order. It also supplies the BaseDeviceInfo
 * overrides: an upper-cased MAC, the manufacturer data as advertisement data, the connection
 * interval, and a device type that falls back to protocol identification when none is stored. Two
 * string builders give compact text for logs.
 */
package com.pridevan.plugin.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridevan.plugin.ble.device.protocol.AojProtocolUtil;
import com.pridevan.plugin.ble.link.gatt.BaseDeviceInfo;

import java.util.Arrays;
import java.util.List;

public class BTDeviceInfo extends BaseDeviceInfo implements Parcelable {

    /**
     * A value above zero is returned as-is by getType; zero or below makes getType derive the type
     * from the name and manufacturer data.
     */
    private int deviceType; //该设备所处的状态类型，如：血氧设备，血压设备等
    private String broadcastID;
    private String deviceName; //设备名称
    private String deviceId; //设备ID
    private String deviceSn;    //设备编号
    private String softwareVersion; //软件版本号
    private String hardwareVersion; //硬件版本号
    private String firmwareVersion; //固件版本号
    private int deviceUserNumber;
    private String macAddress; //设备MAC地址
    private int rssi; //RSSI
    private List<String> serviceUuid; //广播的服务UUID
    @Deprecated
    private long discoveryTime; //发现的时间
    private String manufactureData;  //厂商数据
    private int battery; //电量
    /**
     * The setter keeps the caller's array itself, so the caller and this object share one array.
     */
    private byte[] scanRecord;
    /**
     * Defaults to 5000 until set, and is what getConnectionInterval hands to the base class.
     */
    private int connectInterval = 5000;
    private BluetoothDevice bleDevice;
    private boolean debugMode; //是否正在调试

    /**
     * Written last in the parcel, after debugMode.
     */
    private String protocolType;

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getDeviceUserNumber() {
        return deviceUserNumber;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public List<String> getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here and in the
     * parcel.
     */
    public void setServiceUuid(List<String> serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public long getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(long discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public int getConnectInterval() {
        return connectInterval;
    }

    public void setConnectInterval(int connectInterval) {
        this.connectInterval = connectInterval;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public String toString() {
        // Lists every field of this class except protocolType; scanRecord is printed element by
        // element through Arrays.toString, and a null list or device prints as null.
        return "BTDeviceInfo{" +
                ", deviceType='" + deviceType + '\'' +
                ", broadcastID='" + broadcastID + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceSn='" + deviceSn + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", deviceUserNumber=" + deviceUserNumber +
                ", macAddress='" + macAddress + '\'' +
                ", rssi=" + rssi +
                ", serviceUuid=" + serviceUuid +
                ", discoveryTime=" + discoveryTime +
                ", manufactureData='" + manufactureData + '\'' +
                ", battery=" + battery +
                ", scanRecord=" + Arrays.toString(scanRecord) +
                ", connectInterval=" + connectInterval +
                ", bleDevice=" + bleDevice +
                ", debugMode=" + debugMode +
                '}';
    }

    /**
     * With type 2 and RSSI -60 this yields a line like [type=2, hardware=..., firmware=...,
     * broadcastId=..., mac=..., rssi=-60]; any null string is appended as null.
     */
    public String getDeviceSimplifyInfo(){
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("type=");
        builder.append(deviceType);
        builder.append(", ");
        builder.append("hardware=");
        builder.append(hardwareVersion);
        builder.append(", ");
        builder.append("firmware=");
        builder.append(firmwareVersion);
        builder.append(", ");
        builder.append("broadcastId=");
        builder.append(broadcastID);
        builder.append(", ");
        builder.append("mac=");
        builder.append(macAddress);
        builder.append(", ");
        builder.append("rssi=");
        builder.append(rssi);
        builder.append("]");
        return builder.toString();
    }

    /**
     * 摘录设备名称、类型、广播ID、服务及厂商数据.
     */
    public String getBroadcastData(){
        // With name X, type 3 and manufacturer data AB this gives Device=X[3], broadcastID=...,
        // service=[...][AB]; a null service list prints as null, followed by the bracketed
        // manufacturer data.
        StringBuilder data = new StringBuilder();
        data.append("Device=").append(deviceName).append("[").append(deviceType).append("]").
                append(", broadcastID=").append(broadcastID).
                append(", service=").append(serviceUuid).append("[").append(manufactureData).append("]");

        return data.toString();
    }

    /**
     * Leaves every field at its default, with connectInterval at 5000.
     */
    public BTDeviceInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later value and corrupts the rebuilt object.
     */
    protected BTDeviceInfo(Parcel in) {
        deviceType = in.readInt();
        broadcastID = in.readString();
        deviceName = in.readString();
        deviceId = in.readString();
        deviceSn = in.readString();
        softwareVersion = in.readString();
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        deviceUserNumber = in.readInt();
        macAddress = in.readString();
        rssi = in.readInt();
        serviceUuid = in.createStringArrayList();
        discoveryTime = in.readLong();
        manufactureData = in.readString();
        battery = in.readInt();
        scanRecord = in.createByteArray();
        connectInterval = in.readInt();
        // The BluetoothDevice class loader is needed to rebuild the nested Parcelable device.
        bleDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // debugMode travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        debugMode = in.readByte() != 0;
        protocolType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceType);
        dest.writeString(broadcastID);
        dest.writeString(deviceName);
        dest.writeString(deviceId);
        dest.writeString(deviceSn);
        dest.writeString(softwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeInt(deviceUserNumber);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        dest.writeStringList(serviceUuid);
        dest.writeLong(discoveryTime);
        dest.writeString(manufactureData);
        dest.writeInt(battery);
        dest.writeByteArray(scanRecord);
        dest.writeInt(connectInterval);
        // The incoming flags are passed on, so the nested device is written with the same flags as
        // this object.
        dest.writeParcelable(bleDevice, flags);
        dest.writeByte((byte) (debugMode ? 1 : 0));
        dest.writeString(protocolType);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * parcel, so it must keep this name.
     */
    public static final Creator<BTDeviceInfo> CREATOR = new Creator<BTDeviceInfo>() {
        @Override
        public BTDeviceInfo createFromParcel(Parcel in) {
            return new BTDeviceInfo(in);
        }

        @Override
        public BTDeviceInfo[] newArray(int size) {
            return new BTDeviceInfo[size];
        }
    };

    @Override
    protected String getDeviceMac() {
        // Upper-cases the stored MAC so that lower-case hex digits compare equal to upper-case
        // ones; for example, ab becomes AB. A null MAC is returned as null rather than throwing.
        return macAddress !=null ? macAddress.toUpperCase() : macAddress;
    }

    /**
     * 获取发现时的广播数据.
     */
    @Override
    protected String getAdvertisementData() {
        // Returns the manufacturer data string unchanged; scanRecord is not consulted here.
        return manufactureData;
    }

    @Override
    protected int getConnectionInterval() {
        return connectInterval;
    }

    @Override
    protected int getType() {
        // A positive stored type wins. With deviceType 0, AojProtocolUtil derives the type from
        // the device name and manufacturer data, so for an untyped device the result depends on
        // both of those fields.
        if (deviceType>0){
            return deviceType;
        }
        return AojProtocolUtil.identifyDeviceType(deviceName, manufactureData);
    }
}
