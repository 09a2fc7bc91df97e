/*
 * Carries only an error code and reports under the MeasurementResults command; srcData, utc and
 * the other fields stay unset.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * A failed measurement result; the device puts its error code in the systolic byte.
 */
public class AHBpmErrorData extends IDeviceData {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AHBpmErrorData{" +
                "errorCode=" + errorCode +
                '}';
    }

    public AHBpmErrorData(int errorCode) {
        this.errorCode = errorCode;
        // Same command as a normal result, so a listener tells the two apart by class, not by
        // getCmd.
        cmd = AHBpmCmd.MeasurementResults.getValue();
    }
}
