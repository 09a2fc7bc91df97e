// Stand-in, not the device: a plain AOJ BLE peripheral played through Robolectric's Bluetooth
// shadows. Subclasses stand in for one device kind each.
package com.pridevan.plugin.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pridevan.plugin.ble.device.core.UuidConstants;
import com.pridevan.plugin.ble.utils.ByteUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Advertises its name, MAC and manufacturer data, accepts every GATT link the plug-in opens
 * (Device Information with its System ID, and the AOJ service), and answers each write to the AOJ
 * write characteristic with notifications, while the plug-in has them enabled.
 */
public abstract class AojPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public final String name;
    public final String mac;
    private final byte[] manufacturerData;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * manufacturerData: the company identifier, low byte first, then the company's data.
     */
    protected AojPeripheral(String name, String mac, byte[] manufacturerData) {
        this.name = name;
        this.mac = mac;
        this.manufacturerData = manufacturerData;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /**
     * Puts an advertisement of this device where the next scan finds it.
     */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        addStructure(record, 0x01, new byte[]{0x06});
        addStructure(record, 0x09, name.getBytes(StandardCharsets.US_ASCII));
        addStructure(record, 0x03, new byte[]{(byte) 0xE0, (byte) 0xFF});
        addStructure(record, 0xFF, manufacturerData);
        // Nothing caps the record's length here, unlike a legacy BLE advertisement, which holds at
        // most 31 bytes.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * A new link: offers the services, and connects it as soon as the looper runs.
     */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService info = new BluetoothGattService(UuidConstants.DEVICEINFO_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(UuidConstants.fromShortUuid("2A23"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        systemId.setValue(Arrays.copyOf(ByteUtils.hexToBytes(mac.replace(":", "")), 8));
        info.addCharacteristic(systemId);
        BluetoothGattService aoj = new BluetoothGattService(UuidConstants.SERVICE_UUID_AOJ,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        aoj.addCharacteristic(new BluetoothGattCharacteristic(UuidConstants.CHARACTERISTIC_UUID_WRITE_AOJ,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // The plug-in's write lands here; the answer follows once the looper runs.
                handler.post(() -> onWrite(value));
                return super.setValue(value);
            }
        });
        notifyCharacteristic = new BluetoothGattCharacteristic(UuidConstants.CHARACTERISTIC_UUID_NOTIFY_AOJ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UuidConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        aoj.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(aoj);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        handler.post(() -> shadow.notifyConnection(mac));
    }

    /**
     * The link drops, as when the device goes out of range; the next link is accepted again.
     */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * Sends a frame, if the link is up and the plug-in has enabled notifications; true when sent.
     */
    protected boolean notify(byte[] frame) {
        byte[] cccd = notifyCharacteristic == null ? null
                : notifyCharacteristic.getDescriptor(UuidConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID).getValue();
        if (!shadowOf(gatt).isConnected() || !Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        // The frame reaches the callback whole, whatever its length; over a real link a
        // notification carries at most the ATT MTU less three bytes, 20 with the default MTU of
        // 23.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, frame);
        return true;
    }

    /**
     * Answers a write of the plug-in.
     */
    protected abstract void onWrite(byte[] value);

    private static void addStructure(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }
}
