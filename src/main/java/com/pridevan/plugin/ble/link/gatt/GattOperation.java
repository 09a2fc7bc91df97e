/*
 * Immutable record of one step in a device's GATT queue: the command, the target service and
 * characteristic, the bytes to write, and the WriteResult that describes the packet.
 */
package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

/**
 * One queued GATT operation, or a marker that reports a group of them done.
 */
public class GattOperation {

    private final GattSwitchCommands command;
    private final UUID service;
    private final UUID characteristic;
    private final byte[] data;
    private final WriteResult result;

    public GattOperation(GattSwitchCommands command, UUID service, UUID characteristic, byte[] data, WriteResult result) {
        this.command = command;
        this.service = service;
        this.characteristic = characteristic;
        this.data = data;
        this.result = result;
    }

    public GattSwitchCommands getCommand() {
        return command;
    }

    public UUID getService() {
        return service;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public byte[] getData() {
        return data;
    }

    public WriteResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        // The text names the command and target but leaves out the bytes and the result.
        return "GattOperation{" + command + ", service=" + service + ", characteristic=" + characteristic + '}';
    }
}
