package com.pridevan.plugin.ble.data;

/**
 * Configuration an app hands to the plugin with setManagerConfig.
 */
public class IBManagerConfig {
}
