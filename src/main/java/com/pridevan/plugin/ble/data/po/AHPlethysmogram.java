/*
 * Decodes a waveform notification frame into unsigned sample values plus a trailing battery byte,
 * and keeps the raw frame in srcData. toString renders the samples through formatItems as a
 * semicolon-joined string.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//gatt volume波形
public class AHPlethysmogram extends IDeviceData {
    private int[] items;
    private int battery;

    public int[] getItems() {
        return items;
    }

    public void setItems(int[] items) {
        this.items = items;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public String toString() {
        return "AHPlethysmogram{" +
                ", items=" + formatItems() +
                ", battery=" + battery +
                '}';
    }

    public AHPlethysmogram(byte[] srcData) {
        this.srcData = srcData;
        ByteBuffer bf = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
        // Every byte except the last is a sample, so a 5-byte frame gives 4 items. An empty frame
        // makes the length -1, and the array allocation throws NegativeArraySizeException.
        items = new int[srcData.length - 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = toUnsignedInt(bf.get());
        }
        // The last byte is read as battery only after the loop has consumed every sample byte.
        battery = toUnsignedInt(bf.get());
    }

    /**
     * Null or empty items yield "[]". Otherwise each value is followed by a semicolon, so {3,7}
     * gives "3;7;".
     */
    private String formatItems() {
        if (items != null && items.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int value : items) {
                sb.append(value + ";");
            }
            return sb.toString();
        }
        return "[]";
    }
}
