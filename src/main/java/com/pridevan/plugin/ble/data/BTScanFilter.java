/*
 * Holds the given list itself, not a copy, so changing that list changes the filter.
 */
package com.pridevan.plugin.ble.data;

import java.util.List;

/**
 * The device types a search keeps; a null or empty list keeps every type.
 */
public class BTScanFilter {

    private List<BTDeviceType> types;

    public BTScanFilter(List<BTDeviceType> types) {
        this.types = types;
    }

    public List<BTDeviceType> getTypes() {
        return types;
    }
}
