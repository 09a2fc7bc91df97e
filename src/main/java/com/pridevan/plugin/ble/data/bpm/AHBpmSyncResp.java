/*
 * Decodes a sync reply into its command byte and user number. Any exception while reading is
 * caught and printed, for example for a null array or one shorter than two bytes. The object is
 * still created, keeping whatever was read before the failure and 0 for the rest.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmSyncResp extends IDeviceData {

    private int userNumber;
    private int countOfData;

    @Override
    public String toString() {
        return "AHBpmSyncResp{" +
                ", userNumber=" + userNumber +
                ", countOfData=" + countOfData +
                '}';
    }

    public int getCountOfData() {
        return countOfData;
    }

    public void setCountOfData(int countOfData) {
        this.countOfData = countOfData;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public AHBpmSyncResp(byte[] source) {
        srcData = source;
        try{
            ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(bb.get());
            userNumber = toUnsignedInt(bb.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
