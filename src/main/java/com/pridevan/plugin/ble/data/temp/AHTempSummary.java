/*
 * Reports how many history records a thermometer holds, under the SyncDataResp command.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

//历史数据汇总
public class AHTempSummary extends IDeviceData {

    private int count;//历史数据条数

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "AHTempSummary{" +
                "count=" + count +
                '}';
    }

    public AHTempSummary() {
        // count stays 0 until setCount fills it.
        cmd = AHTempCmd.SyncDataResp.getValue();
    }
}
