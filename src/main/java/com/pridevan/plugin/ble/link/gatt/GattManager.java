/*
 * Keeps one GattConnection per MAC and opens links through the adapter with a direct, LE-only
 * connectGatt. connect replaces any existing link for the MAC. reconnect opens the same connection
 * object again after the device's interval. cancel removes the entry, closes it and tells the
 * device, and a pending reconnect then finds no entry and does nothing.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pridevan.plugin.ble.device.core.BaseDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the GATT links of the wanted devices, by MAC, and opens a dropped one again while its
 * device is still wanted.
 */
public class GattManager {

    private final Context context;
    private final Handler handler;
    /**
     * Keyed by MAC; reconnect and cancel upper-case the MAC they are given before looking it up.
     */
    private final Map<String, GattConnection> connections = new ConcurrentHashMap<>();

    public GattManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Connects the device and hands its link to the device's handler once its services are
     * discovered.
     */
    public void connect(BaseDeviceInfo deviceInfo, BaseDevice device) {
        GattConnection connection = new GattConnection(deviceInfo, device, handler);
        GattConnection previous = connections.put(deviceInfo.getDeviceMac(), connection);
        // Closing the replaced connection stops its callbacks, so the old link cannot report into
        // the device once the new one exists.
        if (previous != null) {
            previous.close();
        }
        open(connection);
    }

    /**
     * Connects a dropped device again after its connection interval, unless it was cancelled
     * meanwhile.
     */
    public void reconnect(String mac) {
        GattConnection connection = connections.get(mac.toUpperCase());
        if (connection != null) {
            handler.postDelayed(() -> {
                // Identity check: if connect replaced the entry or cancel removed it during the
                // wait, the stale connection is not opened. Example: with an interval of 5000 ms
                // and a cancel after 2000 ms, the delayed task finds no entry and does nothing.
                if (connections.get(mac.toUpperCase()) == connection) {
                    open(connection);
                }
            }, connection.getDeviceInfo().getConnectionInterval());
        }
    }

    /**
     * Ends the link for good and tells the device's handler.
     */
    public void cancel(String mac, int reason) {
        GattConnection connection = connections.remove(mac.toUpperCase());
        if (connection != null) {
            connection.close();
            // The link is closed before onCancel, so no new callback of it is posted once the
            // device is told.
            connection.getDevice().onCancel(reason);
        }
    }

    private void open(GattConnection connection) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(connection.getDeviceInfo().getDeviceMac());
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps dual-mode devices
        // on LE; the returned BluetoothGatt is stored so close can release it.
        connection.open(device.connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE));
    }
}
