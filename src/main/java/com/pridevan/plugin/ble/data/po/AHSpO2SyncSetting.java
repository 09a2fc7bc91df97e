/*
 * Encodes a switch that enables or disables the data characteristic, with the enable flag choosing
 * between the EnableCharacteristic and DisableCharacteristic codes of GattSwitchCommands.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.link.gatt.GattSwitchCommands;

/**
 * 数据同步设置
 */
public class AHSpO2SyncSetting extends BTDeviceSyncSetting {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "AHSpO2SyncSetting{" +
                ",enable=" + enable +
                '}';
    }

    //初始化设置
    public AHSpO2SyncSetting(boolean enable) {
        this.enable = enable;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The payload is a single byte holding the chosen code, cast down to a byte.
        if (enable) {
            return new byte[]{(byte) GattSwitchCommands.EnableCharacteristic.getCode()};
        }
        return new byte[]{(byte) GattSwitchCommands.DisableCharacteristic.getCode()};
    }

    @Override
    public int getCmd() {
        // Returns the same code as the payload, so the command id follows enable and changes if
        // setEnable is called.
        return enable ? GattSwitchCommands.EnableCharacteristic.getCode() : GattSwitchCommands.DisableCharacteristic.getCode();
    }

}
