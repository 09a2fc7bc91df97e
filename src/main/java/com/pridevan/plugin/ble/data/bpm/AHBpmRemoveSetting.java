/*
 * Builds the packet that asks the device to delete stored records, using the DataProcess opcode
 * 0xD7 that both constructors set. encodeCmdBytes writes the opcode, a user byte and the action
 * byte 0x00. It then passes only these three bytes to AojPacket.encodePacket.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.device.protocol.AojPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmRemoveSetting extends BTDeviceSyncSetting {

    private int userNum;
    private boolean removeAll;

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    @Override
    public String toString() {
        return "AHBpmRemoveSetting{" +
                ", userNum=" + userNum +
                ", removeAll=" + removeAll +
                '}';
    }

    public AHBpmRemoveSetting(int userNum) {
        this.userNum = userNum;
        cmd = AHBpmCmd.DataProcess.getValue();
    }

    public AHBpmRemoveSetting(boolean removeAll) {
        this.removeAll = removeAll;
        cmd = AHBpmCmd.DataProcess.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        int user = userNum;
        // removeAll replaces userNum with 255, so D7 FF 00 is sent whatever userNum holds.
        // Otherwise the (byte) cast keeps the low 8 bits, so 256 would go out as 0.
        if (removeAll) {
            user = 255;
        }

        final ByteBuffer contentValue = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        contentValue.put((byte)getCmd());
        contentValue.put((byte)user);
        // This trailing 0x00 is the only difference from AHBpmSyncSetting, which sends the same
        // layout ending in 0x01.
        contentValue.put((byte)0x00);

        return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
    }

    @Override
    public int getCmd() {
        return cmd;
    }
}
