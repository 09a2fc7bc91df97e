/*
 * Callback base for a pushed setting whose methods all do nothing by default, so subclasses
 * override only the outcomes they need.
 */
package com.pridevan.plugin.ble;

public abstract class OnSettingListener {

    public void onSuccess(String deviceKey) {
    }

    public void onFailure(int errorCode) {
    }

    public void onDataUpdate(Object data) {
    }

    public void onProgressUpdate(String deviceKey, int percent) {
    }

    public void onStateChanged(String deviceKey, int oldState, int newState) {
    }

}
