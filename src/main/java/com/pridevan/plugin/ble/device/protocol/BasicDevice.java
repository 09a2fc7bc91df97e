/*
 * Runs a fixed connection sequence for a device over GATT: read a device-info characteristic,
 * enable notifications, then report connect success and wait while accepting setting pushes.
 * Completion callbacks from the base class (read done, enable done, write done) move the sequence
 * on by dispatching nextAction(), so each step starts only after the previous one's GATT work
 * finishes. Setting pushes are recorded in pendingPushes under a two-digit hex command code, and
 * confirmPushResult later removes the entry and reports the result for that key. Incoming
 * notifications are parsed as AojPacket and forwarded to the data callback.
 */
package com.pridevan.plugin.ble.device.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.device.core.BaseDevice;
import com.pridevan.plugin.ble.device.core.DeviceAction;
import com.pridevan.plugin.ble.device.core.UuidConstants;
import com.pridevan.plugin.ble.device.core.ActionTask;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.link.gatt.ConnectOption;
import com.pridevan.plugin.ble.link.gatt.DisconnectReason;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.gatt.GattOperation;
import com.pridevan.plugin.ble.link.gatt.GattStateMapper;
import com.pridevan.plugin.ble.link.gatt.GattSwitchCommands;
import com.pridevan.plugin.ble.link.gatt.WriteResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import static com.pridevan.plugin.ble.link.log.LogMessageType.Warning_Message;

public class BasicDevice extends BaseDevice {

    /**
     * Maps a command code written as two uppercase hex digits (cmd 10 becomes "0A") to the push's
     * message key. It is rebuilt on each connection, and a second push with the same code replaces
     * the first key, so only the later one can be confirmed through this map.
     */
    private Map<String, String> pendingPushes;

    public BasicDevice(String mac) {
        super(mac);
    }

    @Override
    public void init(Context ctx, Handler mainHandler, GattManager manager) {
        super.init(ctx, mainHandler, manager);
    }

    @Override
    public void onConnected(GattConnection connection, ConnectOption option, int reason) {
        super.onConnected(connection, option, reason);
        // Per-connection state is reset here before the first step runs, so a reconnect starts the
        // sequence again with notifications assumed off and no pushes pending.
        deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        characteristicEnabled = false;
        pendingPushes = new ConcurrentSkipListMap<>();
        actionQueue = buildActionQueue();
        // The first task is taken off the queue and dispatched directly; later steps are reached
        // through nextAction() from the completion callbacks.
        currentTask = actionQueue.remove();
        currentAction = currentTask.getAction();
        dispatchAction(currentAction);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    public void onCancel(int reason) {
        super.onCancel(reason);
    }

    @Override
    protected boolean getReconnectPermission(int reason) {
        return true;
    }

    @Override
    protected void postGattOperationTimeout(GattSwitchCommands command, GattOperation operation) {
    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    @Override
    protected void postCharacteristicActionStateChange(GattSwitchCommands command, UUID service, UUID characteristic) {

        //检查设备状态；
        if (GattSwitchCommands.ReadDone == command) {
            // Only the read issued by the READ_DEVICE_INFO step advances the sequence; every
            // ReadDone still reports deviceInfo.
            if (currentAction == DeviceAction.READ_DEVICE_INFO) {
                dispatchAction(nextAction());
            }
            callbackDeviceData(deviceInfo);
        } else if (GattSwitchCommands.EnableDone == command) {
            characteristicEnabled = true;
            // The flag is set before advancing, so a push that arrives later sees the
            // notifications as already on.
            if (currentAction == DeviceAction.ENABLE_CHARACTERISTIC) {
                dispatchAction(nextAction());
            }
            // Checked after any advance above, so it sees currentAction as it stands at that
            // point; if no enable push is pending, confirmPushResult only returns.
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                confirmPushResult(GattSwitchCommands.EnableCharacteristic.getCode(), true);
            }
        } else if (GattSwitchCommands.DisableDone == command) {
            characteristicEnabled = false;
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                confirmPushResult(GattSwitchCommands.DisableCharacteristic.getCode(), true);
            }
        }
    }

    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] data) {
        // Only device-info service characteristics other than the serial number reach
        // handleDeviceInfo; every read, parsed or not, still moves on to the next GATT event so
        // the operation chain does not stall.
        if (!(UuidConstants.DEVICEINFO_SERVICE_UUID.equals(service))) {
            // Other services are ignored here.
        } else if (characteristic == null) {
            //不能解析数据;
        } else if (characteristic.equals(UuidConstants.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            // SN; 不上报
        } else {
            handleDeviceInfo(service, characteristic, data);
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] data, WriteResult result) {
        if (result != null && result.isSetting()) {
            // A setting is reported as a success once, on the write whose index equals the packet
            // count, e.g. the third write of a three-packet setting.
            if (result.getPacketIndex() == result.getPacketCount()) {
                onSettingPushResults(mDeviceAddress, result.getMsgKey(), true, BTErrorCode.Success);
            }
        }
        handleNextBluetoothGattEvent();

        // These steps have no completion event of their own, so each write completion posts a new
        // task that advances the sequence one second later; several writes in one step post
        // several tasks.
        if (currentAction == DeviceAction.GET_HISTORY_DATA || currentAction == DeviceAction.SYNC_STATUS || currentAction == DeviceAction.WRITE_UTC_TIME) {
            mWorkerHandler.postDelayed(new BasicActionTask(this), 1000);
        }
    }

    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] data) {
        AojPacket packet = new AojPacket(data);
        // Notifications that do not parse into a data object are dropped without a log entry.
        if (packet.getDataObj() == null) {
            return;
        }
        callbackDeviceData(packet.getDataObj());
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    protected void postPushMessage(PushMessage message) {
        if (message == null) {
            String logMsg = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }
        // Pushes are taken only in the final waiting step; before the sequence gets there they
        // fail at once with ManagerStateError.
        if (currentAction != DeviceAction.WAITING_FOR_DISCONNECT) {
            String logMsg = "failed to send setting cmd,state error." + currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }
        // The push is registered before branching so that the immediate confirmations below and
        // the later EnableDone or DisableDone confirmation can find its key.
        pendingPushes.put(String.format("%02X", message.getCmd()), message.getMsgKey());
        if (message.getCmd() == GattSwitchCommands.DisableCharacteristic.getCode()) {
            // Already in the requested notification state: the push succeeds without any GATT
            // operation.
            if (!characteristicEnabled) {
                confirmPushResult(message.getCmd(), true);
                return;
            }
            disableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (message.getCmd() == GattSwitchCommands.EnableCharacteristic.getCode()) {
            if (characteristicEnabled) {
                confirmPushResult(message.getCmd(), true);
                return;
            }
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else {
            // Other commands are written out; their success is reported from
            // postCharacteristicWrite by message key, and their pendingPushes entry is removed
            // only if sendCommand finds no data.
            sendCommand(message.getCmd(), message.getData(), message.getMsgKey());
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID service, int bytes, byte[] data) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String filename) {
    }

    /**
     * Describe:build action queue
     */
    private Queue<ActionTask> buildActionQueue() {
        // The queue holds three steps in this order: read device info, enable notifications, wait
        // for disconnect.
        Queue<ActionTask> aQueue;
        aQueue = new LinkedList<ActionTask>();
        ActionTask readDeviceInfo = new ActionTask(DeviceAction.READ_DEVICE_INFO);
        ActionTask enableCharacteristic = new ActionTask(DeviceAction.ENABLE_CHARACTERISTIC);
        ActionTask waitForDisconnection = new ActionTask(DeviceAction.WAITING_FOR_DISCONNECT);
        aQueue.add(readDeviceInfo);
        aQueue.add(enableCharacteristic);
        aQueue.add(waitForDisconnection);
        return aQueue;
    }

    //触发Action For App Connecting;
    void dispatchAction(DeviceAction action) {
        // Package-private so BasicActionTask can call it. A null action is logged and ignored.
        if (action == null) {
            String logMsg = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }
        if (action == DeviceAction.READ_DEVICE_INFO) { // READ
            List<String> UUIDs = new ArrayList<>();
            UUIDs.add("2A23");//SYSTEM_ID;
            // Only this one characteristic is requested; its ReadDone moves the sequence on.
            readCharacteristic(UUIDs);
        } else if (action == DeviceAction.ENABLE_CHARACTERISTIC) { //ENABLE NOTIFY
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (action == DeviceAction.WAITING_FOR_DISCONNECT) { //WAITING;
            // The waiting step does no GATT work: it reports the connection as successful and
            // stays here until disconnect.
            notifyConnectState(BTConnectState.ConnectSuccess);
        } else {
            String logMsg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void writeCommand(int cmd, byte[] data, UUID serviceUUID, UUID charUUID, String key) {
        // Synchronized so that two callers cannot interleave their write setup. Empty data is
        // logged and nothing is written.
        if (data == null || data.length == 0) {
            String logMsg = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }
        writeData(data, serviceUUID, charUUID, 1, cmd, key);
        // Moves on to the next GATT event straight after queueing the write, so the write starts
        // without waiting for another callback.
        handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(BTConnectState state) {
        // Only these four states are mapped through GattStateMapper and passed to the callback;
        // any other state is ignored.
        if (BTConnectState.ConnectSuccess == state ||
                BTConnectState.Disconnect == state ||
                BTConnectState.ConnectFailure == state ||
                BTConnectState.Connecting == state) {
            callbackConnectState(GattStateMapper.fromStatus(state.getStatus()));
        }
    }

    private void sendCommand(int cmd, byte[] data, String key) {
        if (data == null || data.length == 0) {
            // Nothing to write: the push waiting on this command fails.
            confirmPushResult(cmd, false);
            return;
        }
        // Every command goes to the AOJ service's write characteristic.
        writeCommand(cmd, data, UuidConstants.SERVICE_UUID_AOJ, UuidConstants.CHARACTERISTIC_UUID_WRITE_AOJ, key);
    }

    private void confirmPushResult(int cmd, boolean result) {
        // Returns quietly before the first connection, when pendingPushes is still null, and when
        // nothing is pending.
        if (pendingPushes == null || pendingPushes.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        // Removing the entry means each push is confirmed at most once; a command with no
        // registered push, such as the enable done by the startup step, is logged and then
        // ignored.
        String message = pendingPushes.remove(key);
        String logMsg = "#PushConfirm.Cmd=" + key + "; Key=" + message + "; State=" + result;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
        if (message == null) {
            return;
        }
        if (result) {
            onSettingPushResults(mDeviceAddress, message, true, BTErrorCode.Success);
        } else {
            // Reached for a push with no bytes to write.
            onSettingPushResults(mDeviceAddress, message, false, BTErrorCode.DeviceUnsupported);
        }
    }
}
