/*
 * Runs the thermometer's next queued action when a handler fires it, which lets writes pace the
 * action sequence.
 */
package com.pridevan.plugin.ble.device.protocol;

class DelayedCommandTask implements Runnable {
    final ThermometerDevice device;

    DelayedCommandTask(ThermometerDevice thermometerDevice) {
        this.device = thermometerDevice;
    }

    @Override
    public void run() {
        device.handleAction(device.nextAction());
    }
}
