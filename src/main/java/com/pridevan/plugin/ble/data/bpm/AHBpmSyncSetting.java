/*
 * Builds the packet that asks the device for stored records, using the DataProcess opcode 0xD7
 * that both constructors set. encodeCmdBytes sends the opcode, a user byte and the action byte
 * 0x01. AHBpmRemoveSetting uses the same three-byte layout with 0x00 instead.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.device.protocol.AojPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmSyncSetting extends BTDeviceSyncSetting {

    private int userNum;
    private boolean syncAll;

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    public boolean isSyncAll() {
        return syncAll;
    }

    public void setSyncAll(boolean syncAll) {
        this.syncAll = syncAll;
    }

    @Override
    public String toString() {
        return "AHBpmSyncSetting{" +
                ", userNum=" + userNum +
                ", syncAll=" + syncAll +
                '}';
    }

    public AHBpmSyncSetting(int userNum) {
        this.userNum = userNum;
        cmd = AHBpmCmd.DataProcess.getValue();
    }

    public AHBpmSyncSetting(boolean syncAll) {
        this.syncAll = syncAll;
        cmd = AHBpmCmd.DataProcess.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        int user = userNum;
        // syncAll replaces userNum with 255, so D7 FF 01 is sent regardless of userNum. Otherwise
        // the (byte) cast keeps only the low 8 bits, so a user of 256 would be sent as 0.
        if (syncAll) {
            user = 255;
        }

        final ByteBuffer contentValue = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        contentValue.put((byte)getCmd());
        contentValue.put((byte)user);
        contentValue.put((byte)0x01);

        return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
    }

    @Override
    public int getCmd() {
        return cmd;
    }
}
