/*
 * States getManagerStatus reports; Scanning outranks Syncing when both apply.
 */
package com.pridevan.plugin.ble.data;

public enum BTManagerStatus {
    Free,
    Scanning,
    Syncing
}
