/*
 * Subclasses supply the command number and its encoded bytes, which pushSetting sends with
 * getMsgKey.
 */
package com.pridevan.plugin.ble.data;

import java.util.UUID;

/**
 * Base of every setting pushed to a device. Each setting object has its own message key, by which
 * the result of its push is matched.
 */
public abstract class BTDeviceSyncSetting {

    protected int cmd;

    /**
     * Random per instance, so pushing one object twice reuses its key.
     */
    private final String msgKey = UUID.randomUUID().toString();

    public abstract byte[] encodeCmdBytes();

    public abstract int getCmd();

    public String getMsgKey() {
        return msgKey;
    }
}
