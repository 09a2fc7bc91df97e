/*
 * Runnable that, when run, asks the owning BasicDevice for its next action and dispatches it.
 */
package com.pridevan.plugin.ble.device.protocol;

class BasicActionTask implements Runnable {
    final BasicDevice owner;

    BasicActionTask(BasicDevice basicDevice) {
        owner = basicDevice;
    }

    @Override
    public void run() {
        owner.dispatchAction(owner.nextAction());
    }
}
