/*
 * Decodes one received frame into a typed data object, and builds outgoing frames. The constructor
 * reads the first byte and dispatches on it: the temperature and blood-pressure marker values go
 * to their own parsers, and any other byte with the high bit set goes to the SpO2 parser. Each
 * parser fills payload, and fills dataObj when it recognises the command. A frame that is too
 * short, or whose declared length overruns the buffer, returns early with dataObj still null.
 * encodePacket is static and shares no state with parsing.
 */
package com.pridevan.plugin.ble.device.protocol;

import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmCmd;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmDeviceSn;
import com.pridevan.plugin.ble.data.bpm.AHBpmErrorData;
import com.pridevan.plugin.ble.data.bpm.AHBpmProcessData;
import com.pridevan.plugin.ble.data.bpm.AHBpmStatus;
import com.pridevan.plugin.ble.data.bpm.AHBpmSyncResp;
import com.pridevan.plugin.ble.data.po.AHPlethysmogram;
import com.pridevan.plugin.ble.data.po.AHSpO2;
import com.pridevan.plugin.ble.data.po.AHSpO2Alarm;
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempErrorData;
import com.pridevan.plugin.ble.data.temp.AHTempModeData;
import com.pridevan.plugin.ble.data.temp.AHTempStatus;
import com.pridevan.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AojPacket {

    private int packetType;
    private AHTempCmd cmd;
    private int type;
    private byte[] payload;
    /**
     * Stays null for empty or truncated frames, zero declared lengths and unmapped commands, so
     * callers must test it before use.
     */
    private IDeviceData dataObj;
    private int checkNum;

    public IDeviceData getDataObj() {
        return dataObj;
    }

    private byte[] srcData;

    public byte[] getSrcData() {
        return srcData;
    }

    public AHTempCmd getCmd() {
        return cmd;
    }

    @Override
    public String toString() {
        return "AojPacket{" +
                ", srcData=" + Arrays.toString(srcData) +
                ", type=" + type +
                ", cmd=" + cmd +
                ", payload=" + Arrays.toString(payload) +
                ", checkNum=" + checkNum +
                ", dataObj=" + dataObj +
                '}';
    }

    public AojPacket(byte[] srcData) {
        this.srcData = srcData;
        if (srcData == null || srcData.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        packetType = ByteUtils.toUnsignedInt(buf.get());
        // 0xAA and 0xD0 both have the high bit set, so these equality checks must come before the
        // mask test below or those frames would reach the SpO2 parser.
        if (packetType == PACKET_CMD_TEMP) {
            parseTempPacket(buf, srcData.length);
        } else if (packetType == PACKET_CMD_BPM) {
            if (buf.remaining() < 2) {
                return;
            }
            // type byte is read but not kept
            ByteUtils.toUnsignedInt(buf.get());
            int len = ByteUtils.toUnsignedInt(buf.get());
            // payload followed by one check byte
            if (len > buf.remaining() - 1) {
                return;
            }
            // Example: a 6-byte frame with len 2 has 3 bytes left here, so two payload bytes and
            // then the check byte are read.
            payload = new byte[len];
            System.err.println("len =" + len + "; size=" + srcData.length + "; pos=" + buf.position());
            buf.get(payload, 0, payload.length);
            // check byte is read but not kept
            ByteUtils.toUnsignedInt(buf.get());
            parseBpmPacket(payload);
        } else if ((packetType & PACKET_CMD_PO) == PACKET_CMD_PO) {
            parseSpo2Packet(packetType, buf, srcData.length);
        }
    }

    /**
     * Commands outside the switch return null. NewSyncDataResp is the only case that also hands
     * cmd to AHTempData.
     */
    private IDeviceData createTempData(AHTempCmd cmd, byte[] newData) {
        IDeviceData dataObj = null;
        switch (cmd) {
            case NewStartMeasuringResp:
            case StartMeasuringResp:
            case SyncDataResp:
                dataObj = new AHTempData(newData);
                break;
            case NewSyncDataResp:
                dataObj = new AHTempData(cmd, newData);
                break;
            case ErrorDataResp:
                dataObj = new AHTempErrorData(newData);
                break;
            case QueryStatusResp:
                dataObj = new AHTempStatus(newData);
                break;
            case ConfigModeResp:
                dataObj = new AHTempModeData(newData);
                break;
        }
        return dataObj;
    }


    /**
     * Reads type and command, then a payload whose length is implicit for some commands and
     * length-prefixed for the rest; one trailing byte, if present, becomes checkNum. cmd is set
     * before any length check, so getCmd works even when the payload is rejected.
     */
    private void parseTempPacket(ByteBuffer buf, int size) {
        if (buf.remaining() < 2) {
            return;
        }
        type = ByteUtils.toUnsignedInt(buf.get());
        cmd = AHTempCmd.getCmd(ByteUtils.toUnsignedInt(buf.get()));
        if (cmd == AHTempCmd.StartMeasuringResp || cmd == AHTempCmd.ErrorDataResp || cmd == AHTempCmd.NewStartMeasuringResp) {
            // These commands have no length byte, so the payload runs up to the last byte.
            // Example: an 8-byte frame is at position 3 here, giving len 4 and leaving one byte
            // for checkNum.
            int len = size - buf.position() - 1;
            if (len < 0) {
                return;
            }
            payload = new byte[len];
            buf.get(payload, 0, payload.length);
            dataObj = createTempData(cmd, payload);
        } else if (cmd == AHTempCmd.NewSyncDataResp) {
            // Total size minus three header bytes and one check byte; the second test rejects
            // frames where that length would overrun the buffer.
            int len = size - 1 - 1 - 1 - 1;
            if (len < 0 || len > buf.remaining() - 1) {
                return;
            }
            payload = new byte[len];
            buf.get(payload, 0, payload.length);
            dataObj = createTempData(cmd, payload);
        } else {
            if (!buf.hasRemaining()) {
                return;
            }
            int len = ByteUtils.toUnsignedInt(buf.get());
            // A zero length reads no payload and leaves dataObj null, which ThermometerDevice uses
            // to detect the end of a history sync.
            if (len > 0) {
                if (len > buf.remaining() - 1) {
                    return;
                }
                payload = new byte[len];
                buf.get(payload, 0, payload.length);
                dataObj = createTempData(cmd, payload);
            }
        }
        if (buf.hasRemaining()) {
            checkNum = ByteUtils.toUnsignedInt(buf.get());
        }
    }

    /**
     * Only 0x80 frames end in a check byte, so their data is size - 2 bytes, while 0x81 and 0x82
     * take everything after the type byte. Example: a 10-byte 0x80 frame gives 8 data bytes and
     * takes checkNum from the last byte.
     */
    private void parseSpo2Packet(int packetType, ByteBuffer buf, int size) {
        if (packetType == PACKET_CMD_PO) {
            if (size < 2) {
                return;
            }
            byte[] data = new byte[size - 2];
            buf.get(data, 0, data.length);
            checkNum = ByteUtils.toUnsignedInt(buf.get());
            dataObj = new AHPlethysmogram(data);
        } else if (packetType == PACKET_CMD_PO + 1) {
            byte[] data = new byte[size - 1];
            buf.get(data, 0, data.length);
            dataObj = new AHSpO2(data);
        } else if (packetType == PACKET_CMD_PO + 2) {
            byte[] data = new byte[size - 1];
            buf.get(data, 0, data.length);
            dataObj = new AHSpO2Alarm(data);
        }
    }

    /**
     * The length test runs first, so any two-byte payload becomes AHBpmConfigData whatever its
     * first byte is; first-byte codes that match no branch leave dataObj null.
     */
    private void parseBpmPacket(byte[] payload) {
        System.err.println("parseBpmPacket >> " + ByteUtils.toHexString(payload));
        if (payload.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        int c = ByteUtils.toUnsignedInt(buf.get());
        if (payload.length == 2) {
            dataObj = new AHBpmConfigData(payload);
        } else if (c == 203) {
            dataObj = new AHBpmProcessData(payload);
        } else if (c == AHBpmCmd.MeasurementResults.getValue()) {
            AHBpmData result = new AHBpmData(payload);
            // An error result is replaced by AHBpmErrorData built from the value getSystolic
            // returns, so one code can yield either type.
            if (result.isError()) {
                dataObj = new AHBpmErrorData(result.getSystolic());
            } else {
                dataObj = result;
            }
        } else if (c == 216) {
            dataObj = new AHBpmStatus(payload);
        } else if (c == AHBpmCmd.DataProcess.getValue()) {
            dataObj = new AHBpmSyncResp(payload);
        } else if (c == AHBpmCmd.DeviceConfig.getValue()) {
            dataObj = new AHBpmConfigData(c, payload);
        } else if (c == 214) {
            dataObj = new AHBpmDeviceSn(payload);
        }
    }

    /**
     * Output is two fixed header bytes, the length byte, the payload and a CRC over all of those,
     * so the frame is payload length + 4 bytes. A null or empty payload returns null. Both buffers
     * hold 20 bytes, so a payload over 16 bytes throws BufferOverflowException.
     */
    public static byte[] encodePacket(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0xBE);
        buf.put((byte) 0xB0);
        buf.put((byte) payload.length);
        buf.put(payload);

        // Trimmed to the bytes written so that the checksum skips the unused tail of the buffer.
        byte[] txSrcData = Arrays.copyOf(buf.array(), buf.position());
        byte checksum = (byte) AojProtocolUtil.calcChecksum(txSrcData, txSrcData.length);

        buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.put(txSrcData);
        buf.put(checksum);

        return Arrays.copyOf(buf.array(), buf.position());
    }

    public static final int PACKET_CMD_TEMP = 0xAA;
    public static final int PACKET_CMD_BPM = 0xD0;
    public static final int PACKET_CMD_PO = 0x80;
}
