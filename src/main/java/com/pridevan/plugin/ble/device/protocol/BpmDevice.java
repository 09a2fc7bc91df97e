/*
 * Runs the connection sequence for a blood-pressure monitor over GATT: read a device-info
 * characteristic, enable notifications, write a time sync, request status, then report connect
 * success and wait for setting pushes. The read and enable steps advance on their completion
 * callbacks. The time-sync and status steps advance through a single delayed actionTask that is
 * rescheduled on every write completion. Notifications are parsed as AojPacket. Measurement
 * results are acknowledged with a Response setting, and recent ones recorded under user 0 are
 * tagged with the user from the latest status packet. Pushes are tracked in pendingPushes by hex
 * command code.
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
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmCmd;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfig;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigSetting;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmStatus;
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
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import static com.pridevan.plugin.ble.link.log.LogMessageType.Warning_Message;

public class BpmDevice extends BaseDevice {

    /**
     * Maps a command code written as two uppercase hex digits (cmd 10 becomes "0A") to the push's
     * message key; it is rebuilt on each connection, and a later push with the same code replaces
     * the earlier key.
     */
    private Map<String, String> pendingPushes;
    /**
     * The one pending step advance; a later write completion in the same step delays it.
     */
    private final BpmActionTask actionTask = new BpmActionTask(this);

    public BpmDevice(String mac) {
        super(mac);
    }

    /**
     * Current user taken from the latest AHBpmStatus; it keeps its previous value, 0 at first,
     * until a status packet arrives.
     */
    private int deviceUser;
    /**
     * Set in init and compared with each measurement's UTC to decide whether the measurement may
     * be given deviceUser.
     */
    private long startTime;

    @Override
    public void init(Context ctx, Handler mainHandler, GattManager manager) {
        super.init(ctx, mainHandler, manager);
        // Divided by 1000 so it is in seconds, the form it is compared against in
        // postCharacteristicChange.
        this.startTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onConnected(GattConnection connection, ConnectOption option, int reason) {
        super.onConnected(connection, option, reason);
        // Per-connection state is reset before the first step runs, so a reconnect starts the
        // sequence again with notifications assumed off and no pushes pending.
        deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        characteristicEnabled = false;
        pendingPushes = new ConcurrentSkipListMap<>();
        actionQueue = buildActionQueue();
        // The first task is taken off the queue and dispatched directly; later steps are reached
        // through nextAction().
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
    protected void postGattOperationTimeout(GattSwitchCommands commands, GattOperation operation) {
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
            if (currentAction == DeviceAction.ENABLE_CHARACTERISTIC) {
                dispatchAction(nextAction());
            }
            // Checked after any advance above; if no enable push is pending, confirmPushResult
            // only logs and returns.
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                confirmPushResult(GattSwitchCommands.EnableCharacteristic.getCode(), true);
            }
        } else if (GattSwitchCommands.DisableDone == command) {
            //Disable;
            characteristicEnabled = false;
            // Confirmed in any step; with no disable push registered, confirmPushResult finds no
            // key and returns.
            confirmPushResult(GattSwitchCommands.DisableCharacteristic.getCode(), true);
        }
    }

    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] data) {
        //解析数据;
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
            // count, e.g. the third write of three packets.
            if (result.getPacketIndex() == result.getPacketCount()) {
                onSettingPushResults(mDeviceAddress, result.getMsgKey(), true, BTErrorCode.Success);
            }
        }
        handleNextBluetoothGattEvent();
        // Time sync and status steps have no completion event of their own. The sequence moves on
        // once, 800 ms after the last write of the step completes.
        if (currentAction == DeviceAction.WRITE_UTC_TIME || currentAction == DeviceAction.GET_STATUS) {
            // Removing before posting keeps at most one advance pending: writes completing at 0 ms
            // and 300 ms lead to a single advance at about 1100 ms.
            mWorkerHandler.removeCallbacks(actionTask);
            mWorkerHandler.postDelayed(actionTask, 800);
        }
    }

    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] data) {
        String logMsg = "";
        AojPacket packet = new AojPacket(data);
        if (packet.getDataObj() == null) {
            // Packets that do not parse are logged with their raw bytes in hex and not forwarded.
            logMsg = "failed to parse bpm packet,undefined=" + ByteUtils.toHexString(packet.getSrcData());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }

        IDeviceData obj = packet.getDataObj();
        if (obj.getCmd() == AHBpmCmd.MeasurementResults.getValue()) {
            // Acknowledge the measurement result.
            AHBpmConfigSetting setting = new AHBpmConfigSetting(AHBpmConfig.Response);
            // An acknowledgement is written for every measurement result, including ones that are
            // not AHBpmData, before the user fix-up below.
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
            if (obj instanceof AHBpmData) {
                AHBpmData bpmData = (AHBpmData) obj;
                logMsg = String.format("#Data.User=%d,Utc=%d,Time=%d", bpmData.getUserNumber(), bpmData.getUtc(), startTime);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
                // Example: startTime 1000, UTC 1200, user 0 and deviceUser 2 give user 2. Older
                // readings, or readings with a nonzero user, keep their user number; before any
                // status arrives deviceUser is 0, so nothing visible changes.
                if (bpmData.getUtc() > startTime && bpmData.getUserNumber() == 0) {
                    bpmData.setUserNumber(deviceUser);
                }
            }
        }
        if (obj instanceof AHBpmConfigData) {
        } else if (obj instanceof AHBpmStatus) {
            AHBpmStatus status = (AHBpmStatus) obj;
            // Stored for the user fix-up of later measurement results on this device.
            deviceUser = status.getCurrentUser();
            logMsg = "#Device.User=" + deviceUser + "; Mac=" + mDeviceAddress;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
        }
        // Every parsed object is forwarded, including measurements after their user fix-up and
        // status packets.
        callbackDeviceData(obj);
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        //Nothing To Do;
    }

    @Override
    protected void postPushMessage(PushMessage message) {
        if (message == null) {
            String logMsg = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }
        // Pushes are taken only in the final waiting step; before that they fail at once with
        // ManagerStateError.
        if (currentAction != DeviceAction.WAITING_FOR_DISCONNECT) {
            String logMsg = "failed to send setting cmd,state error." + currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }
        // Every push is registered, but only enable and disable confirmations and pushes with no
        // data, which sendCommand fails, remove entries.
        pendingPushes.put(String.format("%02X", message.getCmd()), message.getMsgKey());
        // Every command, enable and disable included, goes out as a write; nothing here checks the
        // current notification state.
        sendCommand(message.getCmd(), message.getData(), message.getMsgKey());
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
        // Steps run in the order they are added, not the order they are created: read info, enable
        // notifications, time sync, status, wait.
        Queue<ActionTask> aQueue;
        aQueue = new LinkedList<ActionTask>();
        ActionTask readDeviceInfo = new ActionTask(DeviceAction.READ_DEVICE_INFO);
        ActionTask enableCharacteristic = new ActionTask(DeviceAction.ENABLE_CHARACTERISTIC);
        ActionTask getDeviceStatus = new ActionTask(DeviceAction.GET_STATUS);
        ActionTask syncUtcTime = new ActionTask(DeviceAction.WRITE_UTC_TIME);
        ActionTask waitForDisconnection = new ActionTask(DeviceAction.WAITING_FOR_DISCONNECT);
        aQueue.add(readDeviceInfo);
        aQueue.add(enableCharacteristic);
        aQueue.add(syncUtcTime);
        aQueue.add(getDeviceStatus);
        aQueue.add(waitForDisconnection);
        return aQueue;
    }

    //触发Action For App Connecting;
    void dispatchAction(DeviceAction action) {
        if (action == null) {
            String logMsg = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
            return;
        }
        if (action == DeviceAction.READ_DEVICE_INFO) { // READ
            List<String> UUIDs = new ArrayList<>();
            UUIDs.add("2A23");//SYSTEM_ID;
            readCharacteristic(UUIDs);
        } else if (action == DeviceAction.ENABLE_CHARACTERISTIC) { //ENABLE NOTIFY
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (action == DeviceAction.WRITE_UTC_TIME) { //写UTC timestamp
            AHBpmConfigSetting time = new AHBpmConfigSetting(AHBpmConfig.TimeSync);
            // Time sync and status writes pass a null key, so they are not tied to any push; when
            // they complete, postCharacteristicWrite schedules the next step.
            sendCommand(time.getCmd(), time.encodeCmdBytes(), null);
        } else if (action == DeviceAction.GET_STATUS) { // GetStatus
            AHBpmConfigSetting setting = new AHBpmConfigSetting(AHBpmConfig.StatusSync);
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), null);
        } else if (action == DeviceAction.GET_HISTORY_DATA) { // GetData
            // The history step sends the same StatusSync setting as GET_STATUS.
            AHBpmConfigSetting setting = new AHBpmConfigSetting(AHBpmConfig.StatusSync);
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), null);
        } else if (action == DeviceAction.WAITING_FOR_DISCONNECT) {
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
        // This also covers the internal time, status and acknowledgement writes; if their encoding
        // is empty, a push pending under the same code is failed.
        if (data == null || data.length == 0) {
            // Nothing to write: the push waiting on this command fails.
            confirmPushResult(cmd, false);
            return;
        }
        writeCommand(cmd, data,
                UuidConstants.SERVICE_UUID_AOJ, UuidConstants.CHARACTERISTIC_UUID_WRITE_AOJ, key);
    }

    private void confirmPushResult(int cmd, boolean result) {
        // Returns quietly before the first connection, when pendingPushes is still null, and when
        // nothing is pending.
        if (pendingPushes == null || pendingPushes.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        // Removing the entry means each push is confirmed at most once; a code with no registered
        // push is logged and then ignored.
        String message = pendingPushes.remove(key);
        String logMsg = "#PushConfirm.Cmd=" + key + "; Key=" + message + "; State=" + result;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, Warning_Message, null, true));
        if (message == null) {
            return;
        }
        if (result) {
            onSettingPushResults(mDeviceAddress, message, true, BTErrorCode.Success);
        } else {
            // Reached only through sendCommand when a push has no bytes to write.
            onSettingPushResults(mDeviceAddress, message, false, BTErrorCode.DeviceUnsupported);
        }
    }
}
