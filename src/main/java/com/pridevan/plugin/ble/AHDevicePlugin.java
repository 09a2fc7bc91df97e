/*
 * Drives Bluetooth LE for an app. Scans cache every advertisement by MAC, and a separate map holds
 * the devices the app wants. While auto-connect is on, each listed device gets a BaseDevice
 * handler chosen by its type, and GattManager is asked to connect it. All handlers report through
 * the one deviceCallback, which records states for checkConnectState and passes state, info, data
 * and push results to the app's listeners. initPlugin must run first, because it creates the
 * adapter, the handler and the GattManager that the other calls use.
 */
package com.pridevan.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IBManagerConfig;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.device.core.BaseDevice;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.device.protocol.AojProtocolUtil;
import com.pridevan.plugin.ble.device.protocol.BasicDevice;
import com.pridevan.plugin.ble.device.protocol.BpmDevice;
import com.pridevan.plugin.ble.device.protocol.ThermometerDevice;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The plugin an app calls: finds AOJ devices, keeps the list of wanted ones by MAC, connects each
 * with the handler for its type and passes on what they report.
 */
public class AHDevicePlugin implements IDevicePluginAbility {

    private static final String TAG = "AHDevicePlugin";

    private Context context;
    private BluetoothAdapter adapter;
    private GattManager gattManager;
    private Handler workerHandler;
    private IBManagerConfig managerConfig;
    private BroadcastReceiver bluetoothReceiver;
    /**
     * Last adapter state acted on, so a repeated broadcast of the same state is ignored.
     */
    private int bluetoothState = DEFAULT_BLUETOOTH_STATE;

    /**
     * Set by searchDevice and cleared by stopSearch or by STATE_OFF; while it is set,
     * getManagerStatus reports Scanning.
     */
    private FilteredSearchListener searchListener;
    /**
     * Every scan result by MAC; a later result replaces the entry but keeps its first place in the
     * order.
     */
    private final Map<String, BTDeviceInfo> scanCache = new LinkedHashMap<>();

    /**
     * Devices the app wants connected, by MAC and in the order they were added; connecting follows
     * this order.
     */
    private final Map<String, BTDeviceInfo> devices = new LinkedHashMap<>();
    /**
     * A handler per MAC, stored from the first connect of a type that has a handler until
     * removeDevice or cancelAll removes it; having a handler does not mean the device is
     * connected.
     */
    private final Map<String, BaseDevice> handlers = new HashMap<>();
    /**
     * Last state each handler reported; cancelAll leaves these entries, removeDevice drops one.
     */
    private final Map<String, BTConnectState> states = new HashMap<>();
    /**
     * Push listeners keyed by the setting's message key; each is removed when its result arrives.
     */
    private final Map<String, OnSettingListener> settingListeners = new HashMap<>();
    private OnSyncingListener syncingListener;
    private boolean autoConnect;

    private File debugFile;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BTDeviceInfo deviceInfo = toDeviceInfo(result);
            // The result is cached before, and whether or not, a search listener sees it, so the
            // cache also holds results that are not passed on.
            scanCache.put(deviceInfo.getMacAddress(), deviceInfo);
            if (searchListener != null) {
                searchListener.onSearchResults(deviceInfo);
            }
        }
    };

    private final BaseDevice.Callback deviceCallback = new BaseDevice.Callback() {
        @Override
        public void onStateChanged(String mac, BTConnectState state) {
            // The state is stored before the app hears of it, so checkConnectState already agrees
            // inside the app's onStateChanged.
            states.put(mac, state);
            if (syncingListener != null) {
                syncingListener.onStateChanged(mac, state);
            }
        }

        @Override
        public void onDeviceInfoUpdate(String mac, BTDeviceInfo deviceInfo) {
            if (syncingListener != null) {
                syncingListener.onDeviceInfoUpdate(mac, deviceInfo);
            }
        }

        @Override
        public void onDeviceDataUpdate(String mac, IDeviceData data) {
            if (syncingListener != null) {
                syncingListener.onDeviceDataUpdate(mac, data);
            }
        }

        @Override
        public void onPushResult(String mac, String msgKey, boolean success, BTErrorCode code) {
            // Removing the listener makes each one fire at most once; a result whose key has no
            // listener is dropped.
            OnSettingListener listener = settingListeners.remove(msgKey);
            if (listener == null) {
                return;
            }
            if (success) {
                listener.onSuccess(mac);
            } else {
                listener.onFailure(code.getCode());
            }
        }

        @Override
        public void onLog(String logInfo) {
            appendlog(logInfo);
        }
    };

    @Override
    public boolean initPlugin(Context mContext) {
        // Keeps the application context, so an Activity passed in is not held beyond its life.
        context = mContext.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        // All handler work runs on the main thread, including each BaseDevice's own handler, which
        // is built on this looper.
        workerHandler = new Handler(Looper.getMainLooper());
        gattManager = new GattManager(context, workerHandler);
        // True only with an adapter and the BLE feature; a false result still leaves the fields
        // set.
        return adapter != null && isSupportBLE();
    }

    @Override
    public boolean isSupportBLE() {
        // False before initPlugin, because context is still null then.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isBluetoothAvailable() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public BTManagerStatus getManagerStatus() {
        // A running search outranks auto-connect: searching while syncing reports Scanning.
        if (searchListener != null) {
            return BTManagerStatus.Scanning;
        }
        return autoConnect ? BTManagerStatus.Syncing : BTManagerStatus.Free;
    }

    @Override
    public void unregisterReceiver() {
        // Unregisters from the stored application context; clearing the field turns a second call
        // into a no-op.
        if (context != null && bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    @Override
    public void registerReceiver(Context mContext) {
        // Registering again while a receiver is in place does nothing.
        if (bluetoothReceiver != null) {
            return;
        }
        BluetoothStatusForwarder forwarder = new BluetoothStatusForwarder(this);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without a state extra passes BluetoothAdapter.ERROR on.
                forwarder.onBluetoothStatusChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        };
        mContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Acts on a change of the adapter's state: off lets every link go, on connects the wanted
     * devices again.
     */
    void analyseBluetoothStatus(int bluetoothStatus) {
        // The same state twice in a row does nothing, so a repeated broadcast does not cancel or
        // reconnect a second time.
        if (bluetoothStatus == bluetoothState) {
            return;
        }
        bluetoothState = bluetoothStatus;
        saveDebugMessage(false, TAG, "bluetooth state=" + bluetoothStatus);
        if (bluetoothStatus == BluetoothAdapter.STATE_OFF) {
            // Clearing the listener stops results from being passed on and takes the status out of
            // Scanning; the listed devices stay for the next STATE_ON.
            searchListener = null;
            cancelAll();
        } else if (bluetoothStatus == BluetoothAdapter.STATE_ON && autoConnect) {
            // Each listed device goes through connect, which reuses a handler that is still
            // present.
            for (BTDeviceInfo deviceInfo : devices.values()) {
                connect(deviceInfo);
            }
        }
    }

    /**
     * True when the filter keeps the type; a filter with no types keeps every type.
     */
    boolean checkScanFilter(List<BTDeviceType> types, int type) {
        if (types == null || types.isEmpty()) {
            return true;
        }
        // Matches by numeric value: with Thermometer and BloodPressureMeter listed, the Oximeter
        // value falls through to false.
        for (BTDeviceType deviceType : types) {
            if (deviceType.getValue() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean searchDevice(BTScanFilter filter, OnSearchingListener searchingListener) {
        // Returns false and starts nothing when either argument is null or the adapter is missing
        // or off.
        if (filter == null || searchingListener == null || !isBluetoothAvailable()) {
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // The listener is set before startScan, so results that arrive at once reach it; a second
        // call replaces the listener and starts the scan again.
        searchListener = new FilteredSearchListener(this, filter, searchingListener);
        scanner.startScan(scanCallback);
        return true;
    }

    @Override
    public boolean stopSearch() {
        // Returns false when no search is running; otherwise the listener is cleared before the
        // scan stops, so a late result is cached but not passed on.
        if (searchListener == null) {
            return false;
        }
        searchListener = null;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        return true;
    }

    @Override
    public boolean setDevices(List<BTDeviceInfo> deviceList) {
        if (deviceList == null) {
            return false;
        }
        // Iterates a copy of the keys, because removeDevice removes from devices and would break
        // iteration over the live key set.
        for (String key : new ArrayList<>(devices.keySet())) {
            removeDevice(key);
        }
        // Old devices are dropped and their links cancelled before the new ones are added; null
        // entries are skipped, because addDevice rejects them.
        for (BTDeviceInfo deviceInfo : deviceList) {
            addDevice(deviceInfo);
        }
        return true;
    }

    @Override
    public boolean addDevice(BTDeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.getMacAddress() == null) {
            return false;
        }
        // A listed MAC gets the new info; it is connected only when auto-connect is on and it has
        // no handler yet, so adding a connected device again does not connect it twice.
        devices.put(deviceInfo.getMacAddress(), deviceInfo);
        if (autoConnect && !handlers.containsKey(deviceInfo.getMacAddress())) {
            connect(deviceInfo);
        }
        return true;
    }

    @Override
    public boolean removeDevice(String deviceKey) {
        // An unknown key returns false and changes nothing.
        if (devices.remove(deviceKey) == null) {
            return false;
        }
        if (handlers.remove(deviceKey) != null) {
            // The link is cancelled only when a handler exists; the state entry is dropped as
            // well, so checkConnectState gives Unknown afterwards.
            gattManager.cancel(deviceKey, 0);
        }
        states.remove(deviceKey);
        return true;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean startAutoConnect(OnSyncingListener listener) {
        // Returns false before initPlugin, when there is no GattManager, or when no listener is
        // given.
        if (gattManager == null || listener == null) {
            return false;
        }
        syncingListener = listener;
        autoConnect = true;
        // Devices listed while auto-connect was off are connected now; those that already have a
        // handler are skipped.
        for (BTDeviceInfo deviceInfo : devices.values()) {
            if (!handlers.containsKey(deviceInfo.getMacAddress())) {
                connect(deviceInfo);
            }
        }
        return true;
    }

    @Override
    public boolean stopAutoConnect() {
        // The devices stay listed, so the next startAutoConnect connects them again.
        autoConnect = false;
        cancelAll();
        return true;
    }

    @Override
    public void resetSyncingListener(OnSyncingListener listener) {
        syncingListener = listener;
    }

    @Override
    public BTConnectState checkConnectState(String key) {
        BTConnectState state = states.get(key);
        // Unknown both when no state was reported and when the key is no longer listed, even if an
        // old state is still stored.
        return state == null || !devices.containsKey(key) ? BTConnectState.Unknown : state;
    }

    @Override
    public void pushSetting(String key, BTDeviceSyncSetting setting, OnSettingListener settingListener) {
        // A key that is not listed fails with DeviceUnsupported (2), and a listed key with no
        // handler yet fails with ManagerStateError (1). settingListener must not be null, because
        // both failures call it directly without storing it.
        if (!devices.containsKey(key)) {
            settingListener.onFailure(BTErrorCode.DeviceUnsupported.getCode());
            return;
        }
        BaseDevice handler = handlers.get(key);
        if (handler == null) {
            settingListener.onFailure(BTErrorCode.ManagerStateError.getCode());
            return;
        }
        // The listener is stored under the setting's key before the push, so a result that comes
        // at once still finds it; pushing the same setting object again replaces its earlier
        // listener.
        settingListeners.put(setting.getMsgKey(), settingListener);
        handler.pushMessage(new PushMessage(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey()));
    }

    @Override
    public void setManagerConfig(IBManagerConfig mConfig) {
        managerConfig = mConfig;
    }

    @Override
    public List<BTDeviceInfo> getDeviceCaches() {
        // Returns a copy, so callers can iterate it while scans keep adding results.
        return new ArrayList<>(scanCache.values());
    }

    @Override
    public void clearScanCache() {
        scanCache.clear();
    }

    @Override
    public void saveDebugMessage(boolean needToForward, String tagContent, String msg) {
        if (needToForward) {
            Log.i(tagContent, msg);
        }
        // Goes to the debug file whenever one is open, and to Logcat only when needToForward is
        // set.
        appendlog(tagContent + " " + msg);
    }

    /**
     * Appends a time-stamped line to the debug log file, when one is open.
     */
    @Override
    public synchronized void appendlog(String msg) {
        if (debugFile == null) {
            return;
        }
        // The file is opened in append mode for each line, and synchronized keeps lines from
        // different threads whole; a write failure is logged to Logcat and dropped.
        try (FileWriter writer = new FileWriter(debugFile, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "failed to write debug log", e);
        }
    }

    @Override
    public void openDebugMode(String filePath) {
        // Messages go to this file from now on; missing parent folders are created, and older
        // content stays because writes append.
        debugFile = new File(filePath);
        File folder = debugFile.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        appendlog("debug mode opened, version=" + VERSION);
    }

    /**
     * Connects the device with the handler for its type; a type with no handler is reported as
     * ConnectFailure.
     */
    private void connect(BTDeviceInfo deviceInfo) {
        String mac = deviceInfo.getMacAddress();
        // A handler kept from an earlier attempt is reused along with its init and callback.
        BaseDevice handler = handlers.get(mac);
        if (handler == null) {
            handler = createHandler(deviceInfo);
            if (handler == null) {
                // Reported through deviceCallback, so both the state map and the app see
                // ConnectFailure; no handler is stored, so the next connect tries again.
                deviceCallback.onStateChanged(mac, BTConnectState.ConnectFailure);
                return;
            }
            // init and setCallback run before the handler is stored and handed to GattManager.
            handler.init(context, workerHandler, gattManager);
            handler.setCallback(deviceCallback);
            handlers.put(mac, handler);
        }
        // Connecting is reported on every attempt, including those that reuse a handler.
        deviceCallback.onStateChanged(mac, BTConnectState.Connecting);
        gattManager.connect(deviceInfo, handler);
    }

    private BaseDevice createHandler(BTDeviceInfo deviceInfo) {
        // A type from the scan is used when it is above zero; otherwise the type is worked out
        // again from the name and manufacturer data.
        int type = deviceInfo.getDeviceType() > 0 ? deviceInfo.getDeviceType()
                : AojProtocolUtil.identifyDeviceType(deviceInfo.getDeviceName(), deviceInfo.getManufactureData());
        // A type with no case here gives null, which connect reports as ConnectFailure.
        switch (BTDeviceType.getDeviceType(type)) {
            case Thermometer:
            case DigitalThermometer:
                return new ThermometerDevice(deviceInfo.getMacAddress());
            case Oximeter:
                return new BasicDevice(deviceInfo.getMacAddress());
            case BloodPressureMeter:
                return new BpmDevice(deviceInfo.getMacAddress());
            default:
                return null;
        }
    }

    /**
     * Ends every link; the devices stay listed.
     */
    private void cancelAll() {
        // Iterates a copy of the keys because handlers changes inside the loop; states is not
        // cleared here.
        for (String mac : new ArrayList<>(handlers.keySet())) {
            handlers.remove(mac);
            gattManager.cancel(mac, 0);
        }
    }

    private BTDeviceInfo toDeviceInfo(ScanResult result) {
        BTDeviceInfo deviceInfo = new BTDeviceInfo();
        ScanRecord record = result.getScanRecord();
        deviceInfo.setBleDevice(result.getDevice());
        deviceInfo.setMacAddress(result.getDevice().getAddress());
        deviceInfo.setRssi(result.getRssi());
        deviceInfo.setDiscoveryTime(System.currentTimeMillis());
        // With no scan record, the name, raw record, manufacturer data and service UUIDs stay
        // unset.
        if (record != null) {
            deviceInfo.setDeviceName(record.getDeviceName());
            deviceInfo.setScanRecord(record.getBytes());
            SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                // Only the first manufacturer entry is used, with the company ID placed
                // little-endian ahead of its data: ID 0x0102 with data AA gives the bytes 02 01
                // AA, which are then written as hex.
                int company = manufacturerData.keyAt(0);
                byte[] data = manufacturerData.valueAt(0);
                byte[] raw = new byte[data.length + 2];
                raw[0] = (byte) company;
                raw[1] = (byte) (company >> 8);
                System.arraycopy(data, 0, raw, 2, data.length);
                deviceInfo.setManufactureData(ByteUtils.toHexString(raw));
            }
            // The list is empty, not null, when the record names no service UUIDs.
            List<String> serviceUuids = new ArrayList<>();
            if (record.getServiceUuids() != null) {
                for (ParcelUuid uuid : record.getServiceUuids()) {
                    serviceUuids.add(uuid.toString());
                }
            }
            deviceInfo.setServiceUuid(serviceUuids);
        }
        // The type is set last, from whatever name and manufacturer data were found; either may be
        // null.
        deviceInfo.setDeviceType(AojProtocolUtil.identifyDeviceType(deviceInfo.getDeviceName(), deviceInfo.getManufactureData()));
        return deviceInfo;
    }
}
