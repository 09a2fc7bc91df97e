/*
 * Drives one AOJ thermometer connection as a fixed sequence of actions: read device info, enable
 * the notify characteristics, write the time, then wait while querying status. onConnected resets
 * per-connection state and starts the first action. Completion callbacks from the GATT layer
 * advance to the next action, directly for reads and enables and through a one-second
 * DelayedCommandTask after writes. Notifications are parsed with AojPacket and forwarded, and
 * history records are counted until a data-less sync response closes the transfer as a summary.
 * Pushed settings are accepted only once the sequence has reached its waiting state.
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
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempSetting;
import com.pridevan.plugin.ble.data.temp.AHTempSummary;
import com.pridevan.plugin.ble.device.core.ActionTask;
import com.pridevan.plugin.ble.device.core.BaseDevice;
import com.pridevan.plugin.ble.device.core.DeviceAction;
import com.pridevan.plugin.ble.device.core.UuidConstants;
import com.pridevan.plugin.ble.device.logic.push.PushMessage;
import com.pridevan.plugin.ble.link.gatt.ConnectOption;
import com.pridevan.plugin.ble.link.gatt.DisconnectReason;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.gatt.GattOperation;
import com.pridevan.plugin.ble.link.gatt.GattStateMapper;
import com.pridevan.plugin.ble.link.gatt.GattSwitchCommands;
import com.pridevan.plugin.ble.link.gatt.WriteResult;
import com.pridevan.plugin.ble.link.log.LogMessageType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class ThermometerDevice extends BaseDevice {

    /**
     * Per-connection map from the command written as two upper-case hex digits (0x0A becomes "0A")
     * to the push message key; it is recreated in onConnected.
     */
    private Map<String, String> pendingSettings;
    /**
     * One summary object is reused for each history transfer in a connection, and its fields are
     * overwritten before every callback.
     */
    private AHTempSummary tempSummary;


    public ThermometerDevice(String addr) {
        super(addr);
    }

    @Override
    public void init(Context cxt, Handler mHandler, GattManager manager) {
        super.init(cxt, mHandler, manager);
    }

    @Override
    public void onConnected(GattConnection connection, ConnectOption option, int reason) {
        super.onConnected(connection, option, reason);

        // deviceInfo must be set here before any notification arrives, because
        // postCharacteristicChange reads its broadcast ID.
        this.deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        this.characteristicEnabled = false;

        this.historyCount = 0;
        // A fresh map and summary are made for each connection, so nothing carries over from a
        // previous one.
        this.pendingSettings = new ConcurrentSkipListMap<>();
        this.tempSummary = new AHTempSummary();

        // build queue
        this.actionQueue = buildCommandQueue();
        // The first task is taken off the queue, so the queue holds only the actions still to run.
        this.currentTask = actionQueue.remove();

        // run
        this.currentAction = this.currentTask.getAction();

        handleAction(this.currentAction);
    }

    @Override
    public void onDisconnect(DisconnectReason errorCode) {
        super.onDisconnect(errorCode);
    }

    @Override
    public void onCancel(int errorCode) {
        super.onCancel(errorCode);
    }

    @Override
    protected boolean getReconnectPermission(int code) {
        return true;
    }

    @Override
    protected void postGattOperationTimeout(GattSwitchCommands command, GattOperation operation) {

    }

    @Override
    protected void postCharacteristicActionStateChange(GattSwitchCommands command, UUID serviceUUID, UUID characteristicUUID) {
        // A read completion advances the sequence only while the current action is
        // READ_DEVICE_INFO, so reads finishing at other times do not skip steps; device info is
        // still reported on every read completion.
        if (GattSwitchCommands.ReadDone == command) {
            if (this.currentAction == DeviceAction.READ_DEVICE_INFO)
                handleAction(nextAction());

            callbackDeviceData(this.deviceInfo);
        } else if (GattSwitchCommands.EnableDone == command) {
            // The flag tracks the notify state, and the sequence advances only from
            // ENABLE_CHARACTERISTIC, for the same reason as reads.
            characteristicEnabled = true;

            if (this.currentAction == DeviceAction.ENABLE_CHARACTERISTIC)
                handleAction(nextAction());
        } else if (GattSwitchCommands.DisableDone == command) {
            characteristicEnabled = false;
        }
    }

    @Override
    protected void postHandleMessage(Message message) {

    }

    /**
     * Fixed order of actions for each connection; handleAction has a branch for each one.
     */
    private Queue<ActionTask> buildCommandQueue() {
        Queue<ActionTask> queue = new LinkedList<>();

        ActionTask queueNodeReadInfo = new ActionTask(DeviceAction.READ_DEVICE_INFO);
        ActionTask queueNodeEnable = new ActionTask(DeviceAction.ENABLE_CHARACTERISTIC);
        ActionTask queueNodeTime = new ActionTask(DeviceAction.WRITE_UTC_TIME);
        ActionTask queueNodeEnd = new ActionTask(DeviceAction.WAITING_FOR_DISCONNECT);

        queue.add(queueNodeReadInfo);
        queue.add(queueNodeEnable);
        queue.add(queueNodeTime);
        queue.add(queueNodeEnd);

        return queue;
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (UuidConstants.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
            // Serial number reads are not passed to handleDeviceInfo, but every read still
            // advances the GATT event queue below.
            if (characteristicUUID != null && !characteristicUUID.equals(UuidConstants.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID))
                handleDeviceInfo(serviceUUID, characteristicUUID, value);
        }

        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] value, WriteResult result) {
        if (null != result && result.isSetting()) {
            // A setting may go out in several packets, so success is reported once, when the
            // packet index equals the count, for example on packet 3 of 3.
            if (result.getPacketIndex() == result.getPacketCount())
                onSettingPushResults(mDeviceAddress, result.getMsgKey(), true, BTErrorCode.Success);
        }

        handleNextBluetoothGattEvent();

        // Only time and history writes advance the sequence from here, through DelayedCommandTask.
        // Reads and enables advance from postCharacteristicActionStateChange, and setting writes
        // in the waiting state do not advance it.
        if (currentAction == DeviceAction.GET_HISTORY_DATA || currentAction == DeviceAction.WRITE_UTC_TIME) {
            // run the next action after a delay
            mWorkerHandler.postDelayed(new DelayedCommandTask(this), 1000L);
        }
    }

    /**
     * Number of history records flagged by isHistoryMarker since the last summary; it is reset on
     * each connection and after each summary.
     */
    private int historyCount;

    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        AojPacket result = new AojPacket(value);
        if (result.getDataObj() != null) {
            if (result.getDataObj() instanceof AHTempData && ((AHTempData) result.getDataObj()).isHistoryMarker()) {
                historyCount++;
            }
            result.getDataObj().setBroadcastId(deviceInfo.getBroadcastID());
            callbackDeviceData(result.getDataObj());
        } else {
            // A SyncDataResp that yields no data object, such as one with a zero length byte, ends
            // a history transfer: the summary carries the count gathered from earlier marker
            // records, and then the count restarts.
            if (result.getCmd() == AHTempCmd.SyncDataResp) {
                tempSummary.setCount(historyCount);
                tempSummary.setSrcData(result.getSrcData());
                tempSummary.setBroadcastId(this.deviceInfo.getBroadcastID());
                callbackDeviceData(tempSummary);
                historyCount = 0;
            } else {
                // other packets
                AHTempCmd.getRequestCmd(result.getCmd());
            }
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUUID, int retry, byte[] value) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String filePath) {

    }

    /**
     * Sends a pushed setting command; rejected unless waiting for disconnect.
     */
    @Override
    protected void postPushMessage(PushMessage msg) {
        // A null message has no key, so nothing is reported back and only a log line is written.
        if (msg == null) {
            String info = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogMessageType.Warning_Message, null, true));
            return;
        }

        // action state not match
        if (this.currentAction != DeviceAction.WAITING_FOR_DISCONNECT) {
            String info = "failed to send setting cmd,state error." + currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogMessageType.Warning_Message, null, true));

            onSettingPushResults(mDeviceAddress, msg.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }

        pendingSettings.put(String.format("%02X", msg.getCmd()), msg.getMsgKey());

        writeSettingCommand(msg.getCmd(), msg.getData(), msg.getMsgKey());
    }


    /**
     * Issues the GATT request for one action, and its completion arrives later through the post*
     * callbacks, which call back here with nextAction. A null or unlisted action is only logged,
     * so the sequence stops there.
     */
    void handleAction(DeviceAction action) {
        if (action == null) {
            String info = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogMessageType.Warning_Message, null, true));
            return;
        }

        if (action == DeviceAction.READ_DEVICE_INFO) {

            List<String> cUUIDs = new ArrayList<String>();
            cUUIDs.add("2A23");
            readCharacteristic(cUUIDs);

        } else if (action == DeviceAction.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (action == DeviceAction.WRITE_UTC_TIME) {
            AHTempSetting cmd = new AHTempSetting(AHTempCmd.NewSyncTime);
            writeSettingCommand(cmd.getCmd(), cmd.encodeCmdBytes(), cmd.getMsgKey());
        } else if (action == DeviceAction.GET_HISTORY_DATA) {
            AHTempSetting cmd = new AHTempSetting(AHTempCmd.SyncData);
            writeSettingCommand(cmd.getCmd(), cmd.encodeCmdBytes(), cmd.getMsgKey());
        } else if (action == DeviceAction.WAITING_FOR_DISCONNECT) {
            // Reaching the last queued action is what reports ConnectSuccess, after device info,
            // notifications and time are done.
            notifyConnectState(BTConnectState.ConnectSuccess);

            // query device status
            AHTempSetting cmd = new AHTempSetting(AHTempCmd.QueryStatus);
            writeSettingCommand(cmd.getCmd(), cmd.encodeCmdBytes(), cmd.getMsgKey());
        } else {
            String info = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogMessageType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void writeCommand(int cmd, byte[] value, UUID serviceUUID, UUID characteristicUUID, String msgUUID) {
        if (value == null || value.length == 0) {
            String info = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogMessageType.Warning_Message, null, true));
            return;
        }

        writeData(value, serviceUUID, characteristicUUID,
                1, cmd, msgUUID);
        handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(BTConnectState connectState) {
        // Only these four states are forwarded, mapped through GattStateMapper; any other state is
        // dropped without a log.
        if (BTConnectState.ConnectSuccess == connectState ||
                BTConnectState.Disconnect == connectState ||
                BTConnectState.ConnectFailure == connectState ||
                BTConnectState.Connecting == connectState) {
            callbackConnectState(GattStateMapper.fromStatus(connectState.getStatus()));
        }
    }


    /**
     * Empty commands are not written; the push that carries one fails.
     */
    private void writeSettingCommand(int cmd, byte[] cmdBytes, String msgUUID) {
        if (cmdBytes == null || cmdBytes.length == 0) {
            onSettingPushResults(mDeviceAddress, msgUUID, false, BTErrorCode.DeviceUnsupported);
            return;
        }

        writeCommand(cmd, cmdBytes, UuidConstants.SERVICE_UUID_AOJ,
                UuidConstants.CHARACTERISTIC_UUID_WRITE_AOJ, msgUUID);
    }


}
