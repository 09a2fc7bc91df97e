/*
 * Builds outgoing configuration packets for the blood pressure device. A constructor fixes the
 * AHBpmConfig and, for the two time configs, captures a time payload. encodeCmdBytes then writes
 * getCmd's opcode plus any payload and passes only the written bytes to AojPacket.encodePacket.
 * getCmd is the single mapping from config to opcode, and each branch of encodeCmdBytes must match
 * that opcode's width with either put or putShort.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.device.protocol.AojPacket;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmConfigSetting extends BTDeviceSyncSetting {
    private AHBpmConfig config;
    /**
     * Filled from BTCurrentTime at construction for TimeSync and SystemTime, or lazily in
     * encodeCmdBytes if still null. A setUtcBytes call made before encoding therefore replaces the
     * captured time.
     */
    private byte[] utcBytes;
    /**
     * Sent only on the fallback branch (SwitchUser or Unknown). The (byte) cast keeps the low 8
     * bits, so 257 goes out as 1.
     */
    private int user;
    private boolean voiceState;

    public byte[] getUtcBytes() {
        return utcBytes;
    }

    public void setUtcBytes(byte[] utcBytes) {
        this.utcBytes = utcBytes;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public boolean isVoiceState() {
        return voiceState;
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    @Override
    public String toString() {
        return "AHBpmConfigSetting{" +
                ", config=" + config +
                ", utcBytes=" + ByteUtils.toHexString(utcBytes) +
                ", user=" + user +
                ", voiceState=" + voiceState +
                '}';
    }

    /**
     * For the two time configs, the time is taken when the object is constructed, not when it is
     * encoded, so a setting built early carries an older time.
     */
    public AHBpmConfigSetting(AHBpmConfig config) {
        this.config = config;
        if (this.config == AHBpmConfig.TimeSync) {
            utcBytes = BTCurrentTime.getBpmTime();
        }
        if (this.config == AHBpmConfig.SystemTime) {
            utcBytes = BTCurrentTime.getBpmSystemTime();
        }
    }

    public AHBpmConfigSetting(AHBpmConfig config, int user) {
        this.config = config;
        this.user = user;
    }

    public AHBpmConfigSetting(AHBpmConfig config, boolean voiceState) {
        this.config = config;
        this.voiceState = voiceState;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Without a config there is nothing to encode, so null is returned instead of a packet.
        if(config == null) {
            return null;
        }
        if(config == AHBpmConfig.TimeSync) {
            if(null == utcBytes) {
                utcBytes = BTCurrentTime.getBpmTime();
            }
            // Every buffer here is oversized. Arrays.copyOf up to position() keeps only the
            // written bytes, so TimeSync sends 0xB1 followed by exactly utcBytes.
            final ByteBuffer contentValue = ByteBuffer.allocate(10 + utcBytes.length).order(ByteOrder.BIG_ENDIAN);
            contentValue.put((byte)getCmd());
            contentValue.put(utcBytes);
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        } else if(config == AHBpmConfig.VoiceControl) {
            final ByteBuffer contentValue = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            // Written as a short, 0xD903 becomes the bytes D9 03, followed by 01 or 00 for the
            // voice state: three bytes in all.
            contentValue.putShort((short)getCmd());
            contentValue.put((byte)(voiceState ? 0x01 : 0x00 ));
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        } else if(config == AHBpmConfig.StatusSync || config == AHBpmConfig.StartMeasuring
                || config == AHBpmConfig.StopMeasuring || config == AHBpmConfig.CancelVoicePrompt
                || config == AHBpmConfig.OnlineCheck || config == AHBpmConfig.PowerOff) {
            // Each of these opcodes fits in one byte and carries no payload. For example,
            // StartMeasuring sends the single byte 0xC0.
            final ByteBuffer contentValue = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            contentValue.put((byte)getCmd());
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        } else if(config == AHBpmConfig.GetSn) {
            final ByteBuffer contentValue = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            contentValue.put((byte)getCmd());
            contentValue.put((byte)0x00);
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        } else if(config == AHBpmConfig.SystemTime) {
            if(null == utcBytes) {
                utcBytes = BTCurrentTime.getBpmSystemTime();
            }
            final ByteBuffer contentValue = ByteBuffer.allocate(10 + utcBytes.length).order(ByteOrder.BIG_ENDIAN);
            contentValue.putShort((short)getCmd());
            contentValue.put(utcBytes);
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        } else if(config == AHBpmConfig.Response) {
            // Response skips AojPacket.encodePacket and returns a fixed byte sequence built with
            // ByteUtils.hexToBytes.
            return ByteUtils.hexToBytes("BEB002000033");
        } else {
            // Reached for SwitchUser and Unknown. getCmd returns 0xD901 for both, so the content
            // is D9 01 followed by the user byte.
            final ByteBuffer contentValue = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            contentValue.putShort((short)getCmd());
            contentValue.put((byte)user);
            return AojPacket.encodePacket(Arrays.copyOf(contentValue.array(),contentValue.position()));
        }
    }

    @Override
    public int getCmd() {
        // The two-byte results (0xD903, 0xD902, 0xBEB0 and the 0xD901 fallback) must be written
        // with putShort. A single-byte put would keep only the low byte.
        if (config == AHBpmConfig.StatusSync) {
            return 0xD8;
        } else if(config == AHBpmConfig.TimeSync) {
            return 0xB1;
        } else if(config == AHBpmConfig.VoiceControl) {
            return 0xD903;
        } else if(config == AHBpmConfig.StartMeasuring) {
            return 0xC0;
        } else if(config == AHBpmConfig.StopMeasuring) {
            return 0xC1;
        } else if(config == AHBpmConfig.CancelVoicePrompt) {
            return 0xC2;
        } else if(config == AHBpmConfig.OnlineCheck) {
            return 0xB0;
        } else if(config == AHBpmConfig.Response) {
            return 0xBEB0;
        } else if(config == AHBpmConfig.GetSn) {
            return 0xD6;
        } else if(config == AHBpmConfig.SystemTime) {
            return 0xD902;
        } else if(config == AHBpmConfig.PowerOff) {
            return 0xD0;
        }
        return 0xD901;
    }
}
