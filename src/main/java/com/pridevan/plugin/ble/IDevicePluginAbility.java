/*
 * Declares what a device plugin offers: setup with an Android context, Bluetooth capability
 * checks, filtered scanning reported through OnSearchingListener, device list management,
 * auto-connect reported through OnSyncingListener, per-device setting pushes reported through
 * OnSettingListener, and debug logging.
 */
package com.pridevan.plugin.ble;

import android.content.Context;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IBManagerConfig;

import java.util.List;

public interface IDevicePluginAbility {

    /**
     * Interface fields are implicitly public static final, so every implementation and caller
     * shares these values without needing an instance.
     */
    String VERSION = "1.0.0-beta18";

    String VERSION_TIMESTAMP = "20220816";

    boolean DEBUG_MODE_PERMISSION = false;

    int DEFAULT_BLUETOOTH_STATE = 0xff;

    boolean initPlugin(Context mContext);

    boolean isSupportBLE();

    boolean isBluetoothAvailable();

    BTManagerStatus getManagerStatus();

    void unregisterReceiver();

    void registerReceiver(Context mContext);

    boolean searchDevice(BTScanFilter filter, OnSearchingListener searchingListener);

    boolean stopSearch();

    boolean setDevices(List<BTDeviceInfo> devices);

    boolean addDevice(BTDeviceInfo deviceInfo);

    boolean removeDevice(String deviceKey);

    String getVersion();

    boolean startAutoConnect(OnSyncingListener listener);

    boolean stopAutoConnect();

    void resetSyncingListener(OnSyncingListener listener);

    /**
     * Devices are addressed by string keys, as in removeDevice and pushSetting.
     */
    BTConnectState checkConnectState(String key);

    void pushSetting(String key, BTDeviceSyncSetting setting, OnSettingListener settingListener);

    void setManagerConfig(IBManagerConfig mConfig);

    List<BTDeviceInfo> getDeviceCaches();

    void clearScanCache();

    void saveDebugMessage(boolean needToForward, String tagContent, String msg);

    void appendlog(String msg);

    void openDebugMode(String filePath);

}
