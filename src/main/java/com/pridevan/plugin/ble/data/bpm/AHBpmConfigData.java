/*
 * Parses configuration replies from the device into fields. The one-argument constructor reads
 * only a two-byte big-endian response code. The two-argument constructor reads a command byte, a
 * config selector and, for three selectors only, one payload byte. Fields that are not read keep
 * their Java defaults.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmConfigData extends IDeviceData {

    /**
     * Set only by the one-argument constructor. Via AHBpmResp.getResp, bytes 00 EE give Undefined,
     * but a code that matches no constant, such as 0x1234, becomes Success.
     */
    private AHBpmResp resp;
    private AHBpmConfig config;
    private int currentUser;
    private int timeState;
    private boolean voiceState;

    public AHBpmConfig getConfig() {
        return config;
    }

    public void setConfig(AHBpmConfig config) {
        this.config = config;
    }

    public int getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(int currentUser) {
        this.currentUser = currentUser;
    }

    public int getTimeState() {
        return timeState;
    }

    public void setTimeState(int timeState) {
        this.timeState = timeState;
    }

    public boolean isVoiceState() {
        return voiceState;
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    public AHBpmResp getResp() {
        return resp;
    }

    public void setResp(AHBpmResp resp) {
        this.resp = resp;
    }

    @Override
    public String toString() {
        return "AHBpmConfigResp{" +
                ", resp=" + resp +
                ", config=" + config +
                ", currentUser=" + currentUser +
                ", timeState=" + timeState +
                ", voiceState=" + voiceState +
                '}';
    }

    public AHBpmConfigData(byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        resp = AHBpmResp.getResp(toUnsignedInt(bb.getShort()));
    }

    public AHBpmConfigData(int code, byte[] source) {
        srcData = source;
        ByteBuffer bb = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        cmd = toUnsignedInt(bb.get());
        config = AHBpmConfig.getConfig(toUnsignedInt(bb.get()));
        // Only SwitchUser, TimeSync and VoiceControl carry a payload byte, so for any other
        // selector currentUser, timeState and voiceState stay at 0 or false.
        if (config == AHBpmConfig.SwitchUser) {
            currentUser = toUnsignedInt(bb.get());
        } else if (config == AHBpmConfig.TimeSync) {
            timeState = toUnsignedInt(bb.get());
        } else if (config == AHBpmConfig.VoiceControl) {
            // Only a byte of exactly 1 means on; 0 and every other value give false.
            voiceState = toUnsignedInt(bb.get()) == 1;
        }
    }
}
