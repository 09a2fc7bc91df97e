package com.pridevan.plugin.ble.data;

/**
 * Command carried by a BTDevicePairSetting.
 */
public enum BTPairCommand {
}
