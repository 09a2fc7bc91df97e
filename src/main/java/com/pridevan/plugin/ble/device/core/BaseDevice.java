/*
 * Holds one device's GATT link, a queue of GATT operations of which at most one is running, and
 * the current step of a startup queue that subclasses fill. Subclasses queue reads, notification
 * switches and writes. handleNextBluetoothGattEvent starts the next operation and arms a timeout.
 * The public on... methods take the link's events, finish the running operation and hand the
 * results to the subclass's post... hooks, which decide what runs next. Connection changes clear
 * the queue, and states, data and log lines go out through the Callback the plugin sets.
 */
package com.pridevan.plugin.ble.device.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.link.gatt.ConnectOption;
import com.pridevan.plugin.ble.link.gatt.DisconnectReason;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.gatt.GattOperation;
import com.pridevan.plugin.ble.link.gatt.GattSwitchCommands;
import com.pridevan.plugin.ble.link.gatt.WriteResult;
import com.pridevan.plugin.ble.link.log.LogMessageType;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Handler of one connected device: runs its startup queue of actions, and its GATT operations one
 * at a time, each next one on handleNextBluetoothGattEvent. Results go to the Callback the plugin
 * registers.
 */
public abstract class BaseDevice {

    /**
     * What a device reports to the plugin.
     */
    public interface Callback {
        void onStateChanged(String mac, BTConnectState state);

        void onDeviceInfoUpdate(String mac, BTDeviceInfo deviceInfo);

        void onDeviceDataUpdate(String mac, IDeviceData data);

        void onPushResult(String mac, String msgKey, boolean success, BTErrorCode code);

        void onLog(String logInfo);
    }

    /**
     * Milliseconds a started operation may wait for its GATT answer before onOperationTimeout
     * drops it.
     */
    private static final long OPERATION_TIMEOUT = 5000;

    protected final String mDeviceAddress;
    protected Context mContext;
    protected Handler mWorkerHandler;
    protected GattManager mGattManager;
    protected ConnectOption mDeviceGattService;
    protected BTDeviceInfo deviceInfo;
    protected boolean characteristicEnabled;
    /**
     * Filled by subclasses; nextAction polls it, and clearOperations leaves it as it is.
     */
    protected Queue<ActionTask> actionQueue;
    protected ActionTask currentTask;
    protected DeviceAction currentAction;

    private Callback callback;
    private GattConnection connection;
    /**
     * Operations waiting their turn, in order; guarded by this object's lock, like
     * runningOperation.
     */
    private final Queue<GattOperation> operations = new LinkedList<>();
    /**
     * The started operation still waiting for its answer; while it is non-null nothing else
     * starts.
     */
    private GattOperation runningOperation;
    /**
     * A single Runnable instance, so that removeCallbacks in finishOperation can cancel the
     * timeout that was posted.
     */
    private final Runnable operationTimeout = this::onOperationTimeout;

    public BaseDevice(String mac) {
        this.mDeviceAddress = mac;
    }

    public void init(Context ctx, Handler mainHandler, GattManager manager) {
        mContext = ctx;
        mGattManager = manager;
        // A Handler of its own on the given handler's looper, so timeouts and subclass messages
        // run on that thread; every message goes to postHandleMessage and counts as handled.
        mWorkerHandler = new Handler(mainHandler.getLooper(), msg -> {
            postHandleMessage(msg);
            return true;
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onConnected(GattConnection connection, ConnectOption option, int reason) {
        this.connection = connection;
        mDeviceGattService = option;
        // Operations left over from an earlier link are dropped before GattConnected is reported.
        clearOperations();
        callbackConnectState(BTConnectState.GattConnected);
    }

    /**
     * The link dropped: reported as Disconnect, and connected again while the device allows it.
     */
    public void onDisconnect(DisconnectReason reason) {
        clearOperations();
        callbackConnectState(BTConnectState.Disconnect);
        // The subclass decides from the reason code whether GattManager reconnects; without its
        // permission the device stays disconnected.
        if (getReconnectPermission(reason.getCode())) {
            mGattManager.reconnect(mDeviceAddress);
        }
    }

    /**
     * The link was ended for good.
     */
    public void onCancel(int reason) {
        clearOperations();
        // Unlike onDisconnect, this asks for no reconnect.
        callbackConnectState(BTConnectState.Disconnect);
    }

    public void pushMessage(PushMessage message) {
        // Everything about the push, including when its result is reported, is left to the
        // subclass.
        postPushMessage(message);
    }

    protected abstract boolean getReconnectPermission(int reason);

    protected abstract void postGattOperationTimeout(GattSwitchCommands command, GattOperation operation);

    protected abstract void postHandleMessage(Message msg);

    protected abstract void postCharacteristicActionStateChange(GattSwitchCommands command, UUID service, UUID characteristic);

    protected abstract void postCharacteristicRead(UUID service, UUID characteristic, byte[] data);

    protected abstract void postCharacteristicWrite(UUID service, UUID characteristic, byte[] data, WriteResult result);

    protected abstract void postCharacteristicChange(UUID service, UUID characteristic, byte[] data);

    protected abstract void postMtuChanged(BluetoothGatt gatt, int mtu, int status);

    protected abstract void postPushMessage(PushMessage message);

    protected abstract boolean checkFileDataPrintPermission(UUID service, int bytes, byte[] data);

    protected abstract String getWriteCharacteristicStatus();

    protected abstract void syncNextFile(String filename);

    /**
     * Moves the startup queue on; null once it is empty.
     */
    public DeviceAction nextAction() {
        // With no queue set, or none left, both currentTask and currentAction become null.
        currentTask = actionQueue == null ? null : actionQueue.poll();
        currentAction = currentTask == null ? null : currentTask.getAction();
        return currentAction;
    }

    /**
     * Reads the Device Information characteristics named by their short UUIDs, then reports
     * ReadDone.
     */
    protected synchronized void readCharacteristic(List<String> shortUuids) {
        // For example, ["2A23", "2A26"] queues a read of 2A23, a read of 2A26 and then ReadDone;
        // ReadDone reaches postCharacteristicActionStateChange only once both reads are out of the
        // way.
        for (String shortUuid : shortUuids) {
            operations.add(new GattOperation(GattSwitchCommands.ReadCharacteristic, UuidConstants.DEVICEINFO_SERVICE_UUID,
                    UuidConstants.fromShortUuid(shortUuid), null, null));
        }
        // The marker names no characteristic; handleNextBluetoothGattEvent reports it instead of
        // running it.
        operations.add(new GattOperation(GattSwitchCommands.ReadDone, UuidConstants.DEVICEINFO_SERVICE_UUID, null, null, null));
        handleNextBluetoothGattEvent();
    }

    protected void enableCharacteristic(UUID service, List<BluetoothGattCharacteristic> characteristics) {
        switchCharacteristics(GattSwitchCommands.EnableCharacteristic, GattSwitchCommands.EnableDone, service, characteristics);
    }

    protected void disableCharacteristic(UUID service, List<BluetoothGattCharacteristic> characteristics) {
        switchCharacteristics(GattSwitchCommands.DisableCharacteristic, GattSwitchCommands.DisableDone, service, characteristics);
    }

    /**
     * Queues the bytes as packetCount packets; the next handleNextBluetoothGattEvent sends them.
     */
    protected synchronized void writeData(byte[] data, UUID service, UUID characteristic, int packetCount, int cmd, String msgKey) {
        // The packet size rounds up: 10 bytes in 3 packets gives a size of 4, so the packets hold
        // bytes 0-3, 4-7 and 8-9; packetCount must be at least 1, because it is a divisor.
        int size = (data.length + packetCount - 1) / packetCount;
        for (int i = 0; i < packetCount; i++) {
            // Both bounds are clamped to the data length, so the last packet takes whatever
            // remains.
            byte[] packet = Arrays.copyOfRange(data, Math.min(i * size, data.length), Math.min((i + 1) * size, data.length));
            // Each WriteResult numbers its packet from 1 out of packetCount and carries msgKey,
            // and it comes back with onCharacteristicWrite.
            operations.add(new GattOperation(GattSwitchCommands.WriteCharacteristic, service, characteristic, packet,
                    new WriteResult(i + 1, packetCount, msgKey)));
        }
        // The whole frame is logged once, not once per packet.
        printLogMessage(getGeneralLogInfo(mDeviceAddress, String.format("#Write.Cmd=%02X; Data=%s", cmd, ByteUtils.toHexString(data)),
                LogMessageType.Info_Message, null, true));
    }

    /**
     * Starts the next queued operation unless one is still waiting for its answer. Markers such
     * as ReadDone are reported on the way.
     */
    protected synchronized void handleNextBluetoothGattEvent() {
        // Loops so that markers and operations that fail to start are passed over; it stops at the
        // first operation that starts, or when the queue is empty.
        while (runningOperation == null && !operations.isEmpty()) {
            GattOperation operation = operations.poll();
            GattSwitchCommands command = operation.getCommand();
            if (command == GattSwitchCommands.ReadDone || command == GattSwitchCommands.EnableDone
                    || command == GattSwitchCommands.DisableDone) {
                postCharacteristicActionStateChange(command, operation.getService(), operation.getCharacteristic());
            } else if (execute(operation)) {
                // Stays running until a GATT answer or the timeout calls finishOperation.
                runningOperation = operation;
                mWorkerHandler.postDelayed(operationTimeout, OPERATION_TIMEOUT);
            } else {
                // A failed start is only logged, and the loop moves on, so a marker that follows
                // is still reported.
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to run gatt operation," + operation,
                        LogMessageType.Warning_Message, null, true));
            }
        }
    }

    /**
     * Fills the device info from a Device Information characteristic: the System ID (2A23), the
     * one the handlers read, is the device ID, in hex.
     */
    protected void handleDeviceInfo(UUID service, UUID characteristic, byte[] data) {
        // Other characteristics are ignored here, and so is any read that comes before deviceInfo
        // is set.
        if (deviceInfo != null && characteristic.equals(UuidConstants.fromShortUuid("2A23"))) {
            deviceInfo.setDeviceId(ByteUtils.toHexString(data));
        }
    }

    /**
     * Device info goes to onDeviceInfoUpdate and measurement data to the overload below; both are
     * dropped until setCallback is called.
     */
    protected void callbackDeviceData(BTDeviceInfo info) {
        if (callback != null) {
            callback.onDeviceInfoUpdate(mDeviceAddress, info);
        }
    }

    protected void callbackDeviceData(IDeviceData data) {
        if (callback != null) {
            callback.onDeviceDataUpdate(mDeviceAddress, data);
        }
    }

    protected void callbackConnectState(BTConnectState state) {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#State=" + state, LogMessageType.Info_Message, null, true));
        if (callback != null) {
            callback.onStateChanged(mDeviceAddress, state);
        }
    }

    protected void onSettingPushResults(String mac, String msgKey, boolean success, BTErrorCode code) {
        if (callback != null) {
            callback.onPushResult(mac, msgKey, success, code);
        }
    }

    /**
     * One log line: type, device, message and the data it is about; null when it is not to be
     * printed.
     */
    protected String getGeneralLogInfo(String mac, String msg, LogMessageType type, Object data, boolean print) {
        // When print is false nothing is built, and printLogMessage then skips the null.
        if (!print) {
            return null;
        }
        return "[" + type + "] " + mac + " " + msg + (data == null ? "" : " " + data);
    }

    protected void printLogMessage(String logInfo) {
        // Log lines are dropped until setCallback is called.
        if (logInfo != null && callback != null) {
            callback.onLog(logInfo);
        }
    }

    public void onCharacteristicRead(UUID service, UUID characteristic, byte[] value) {
        // The running operation is cleared first, so a subclass that calls
        // handleNextBluetoothGattEvent from postCharacteristicRead can start the next one.
        finishOperation();
        postCharacteristicRead(service, characteristic, value);
    }

    public void onCharacteristicWrite(UUID service, UUID characteristic) {
        // Passes the finished write's own packet and WriteResult; both are null if no operation
        // was running, as after a timeout.
        GattOperation operation = finishOperation();
        postCharacteristicWrite(service, characteristic, operation == null ? null : operation.getData(),
                operation == null ? null : operation.getResult());
    }

    public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value) {
        // Notifications are not answers to queued operations, so the running operation is left as
        // it is.
        postCharacteristicChange(service, characteristic, value);
    }

    public void onDescriptorWrite() {
        // Enable and disable end with a descriptor write, so this moves the queue on itself
        // instead of leaving it to the subclass.
        finishOperation();
        handleNextBluetoothGattEvent();
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        postMtuChanged(gatt, mtu, status);
    }

    private synchronized void switchCharacteristics(GattSwitchCommands command, GattSwitchCommands done, UUID service,
                                                    List<BluetoothGattCharacteristic> characteristics) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // With service null, each characteristic's own service is used, but the closing marker
            // then carries null.
            operations.add(new GattOperation(command, service != null ? service : characteristic.getService().getUuid(),
                    characteristic.getUuid(), null, null));
        }
        operations.add(new GattOperation(done, service, null, null, null));
        handleNextBluetoothGattEvent();
    }

    private boolean execute(GattOperation operation) {
        // A missing link, service or characteristic makes the operation fail to start.
        BluetoothGatt gatt = connection == null ? null : connection.getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(operation.getService());
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(operation.getCharacteristic());
        if (characteristic == null) {
            return false;
        }
        switch (operation.getCommand()) {
            case ReadCharacteristic:
                return gatt.readCharacteristic(characteristic);
            case WriteCharacteristic:
                // Uses the form of writeCharacteristic that returns a status code; anything other
                // than SUCCESS counts as not started.
                return gatt.writeCharacteristic(characteristic, operation.getData(),
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            default:
                boolean enable = operation.getCommand() == GattSwitchCommands.EnableCharacteristic;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UuidConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                // Sets local notification first, then writes the client configuration descriptor;
                // && stops at the first step that fails, and a missing descriptor also fails.
                // Notification values are used, not indication values.
                return gatt.setCharacteristicNotification(characteristic, enable) && descriptor != null
                        && gatt.writeDescriptor(descriptor, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }
    }

    private synchronized GattOperation finishOperation() {
        GattOperation operation = runningOperation;
        runningOperation = null;
        // Cancels the pending timeout, so a late timer cannot finish the operation that starts
        // next.
        mWorkerHandler.removeCallbacks(operationTimeout);
        return operation;
    }

    private void onOperationTimeout() {
        GattOperation operation = finishOperation();
        // Null means the answer came first; otherwise the subclass is told of the timeout and the
        // queue moves on.
        if (operation != null) {
            postGattOperationTimeout(operation.getCommand(), operation);
            handleNextBluetoothGattEvent();
        }
    }

    /**
     * A new or lost link starts with no operation queued and no step of the startup queue.
     */
    private synchronized void clearOperations() {
        // Also cancels any pending timeout; actionQueue itself is kept, and only the current step
        // is forgotten.
        finishOperation();
        operations.clear();
        currentTask = null;
        currentAction = null;
    }
}
