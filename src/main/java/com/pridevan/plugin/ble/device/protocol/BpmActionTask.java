package com.pridevan.plugin.ble.device.protocol;

/**
 * Runnable that, when run, asks the owning BpmDevice for its next action and dispatches it.
 */
class BpmActionTask implements Runnable {
    final BpmDevice owner;

    BpmActionTask(BpmDevice bpmDevice) {
        owner = bpmDevice;
    }

    @Override
    public void run() {
        owner.dispatchAction(owner.nextAction());
    }
}
