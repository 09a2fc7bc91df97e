/*
 * Receives the Android GATT callbacks for one device and replays each as a task on the given
 * handler, so the device's methods run there instead of on the callback thread. GattManager
 * creates it, calls open with the BluetoothGatt that connectGatt returns, and calls close when the
 * link is replaced or cancelled. The closed flag, read under the same lock that close takes, stops
 * any event from being queued after close; events queued earlier still run.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.pridevan.plugin.ble.device.core.BaseDevice;

/**
 * The GATT link to one device. Its callbacks are handed to the device's handler on the worker
 * thread; once the link is closed they are dropped.
 */
public class GattConnection extends BluetoothGattCallback {

    private final BaseDeviceInfo deviceInfo;
    private final BaseDevice device;
    private final Handler handler;
    private BluetoothGatt gatt;
    private boolean closed;

    GattConnection(BaseDeviceInfo deviceInfo, BaseDevice device, Handler handler) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        this.handler = handler;
    }

    public BaseDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    BaseDevice getDevice() {
        return device;
    }

    /**
     * Called again with a fresh BluetoothGatt on each reconnect; clearing closed here lets events
     * flow once more through the reused object.
     */
    void open(BluetoothGatt gatt) {
        this.gatt = gatt;
        closed = false;
    }

    /**
     * gatt is null only if close runs before open has ever stored one.
     */
    synchronized void close() {
        closed = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Sharing this object's lock with close means an event is either posted before close marks the
     * link closed or dropped.
     */
    private synchronized void post(Runnable event) {
        if (!closed) {
            handler.post(event);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Service discovery is started from the handler, and the device hears nothing until
            // onServicesDiscovered; the connect status is ignored here.
            post(gatt::discoverServices);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            post(() -> {
                // The handle of the dropped link is released before the device is told, so a later
                // reconnect works on a new BluetoothGatt.
                gatt.close();
                device.onDisconnect(new DisconnectReason(status));
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // This connection is passed along with the discovery status, so a failed discovery still
        // reaches the device.
        post(() -> device.onConnected(this, new ConnectOption(gatt), status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Only the service and characteristic UUIDs and the value cross over; the read status is
        // dropped.
        post(() -> device.onCharacteristicRead(characteristic.getService().getUuid(), characteristic.getUuid(), value));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        post(() -> device.onCharacteristicWrite(characteristic.getService().getUuid(), characteristic.getUuid()));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        post(() -> device.onCharacteristicChanged(characteristic.getService().getUuid(), characteristic.getUuid(), value));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Neither the written descriptor nor the status is passed on; the device gets a bare
        // signal.
        post(device::onDescriptorWrite);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        post(() -> device.onMtuChanged(gatt, mtu, status));
    }
}
