/*
 * Wraps one DeviceAction; BaseDevice.nextAction polls these from its queue and takes the action
 * out.
 */
package com.pridevan.plugin.ble.device.core;

/**
 * One step of a device's startup queue.
 */
public class ActionTask {

    private final DeviceAction action;

    public ActionTask(DeviceAction action) {
        this.action = action;
    }

    public DeviceAction getAction() {
        return action;
    }
}
