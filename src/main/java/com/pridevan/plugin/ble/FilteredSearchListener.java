/*
 * Wraps a search listener so that a scan result reaches it only when the plugin's type check
 * accepts its device type against the filter's types. Every other callback keeps the base class's
 * empty behaviour.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTScanFilter;

class FilteredSearchListener extends OnSearchingListener {

    final AHDevicePlugin plugin;
    final BTScanFilter filter;
    final OnSearchingListener listener;

    FilteredSearchListener(AHDevicePlugin plugin, BTScanFilter filter,
                           OnSearchingListener listener) {
        this.plugin = plugin;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public void onSearchResults(BTDeviceInfo deviceInfo) {
        // Null results are dropped before the filter reads their device type.
        if (deviceInfo == null) {
            return;
        }
        if (!plugin.checkScanFilter(filter.getTypes(), deviceInfo.getDeviceType())) {
            return;
        }
        listener.onSearchResults(deviceInfo);
    }

}
