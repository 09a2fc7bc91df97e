/*
 * Wraps a thermometer error frame: keeps the raw payload and reports its first byte as the code
 * under the ErrorDataResp command.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

//错误数据
public class AHTempErrorData extends IDeviceData {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AHTempErrorData{" +
                "errorCode=" + errorCode +
                '}';
    }

    /**
     * The first payload byte is the error code; an empty payload leaves it 0.
     */
    public AHTempErrorData(byte[] srcData) {
        this.srcData = srcData;
        cmd = AHTempCmd.ErrorDataResp.getValue();
        if (srcData != null && srcData.length > 0) {
            // Read unsigned, so a byte of 0xC8 gives 200, not -56.
            errorCode = toUnsignedInt(srcData[0]);
        }
    }
}
