/*
 * Feeds hand-built hex frames through AojPacket and compares what the plug-in's encoders produce
 * with exact hex, so every expectation here is byte-exact. Broken input must come back as a null
 * command or data object rather than an exception. The class of the data object is what tells a
 * config response from a reading or an error. The time test closes a loop: BTCurrentTime writes
 * the phone's clock in the devices' layouts, AHBpmData and AHTempData read it back, and the two
 * must agree with now within the stated slack. The tests share no state.
 */
package com.pridevan.plugin.ble.device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfig;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigSetting;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmResp;
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempMode;
import com.pridevan.plugin.ble.data.temp.AHTempSetting;
import com.pridevan.plugin.ble.utils.ByteUtils;

import org.junit.Test;

import java.nio.ByteBuffer;

/**
 * The framing rules the device jobs rest on: short and broken frames, the frames the plug-in
 * writes, and the phone's time as the parsers read it back.
 */
public class AojPacketTest {

    private static AojPacket packet(String hex) {
        return new AojPacket(ByteUtils.hexToBytes(hex));
    }

    @Test
    public void shortOrBrokenFramesGiveNoData() {
        assertNull(new AojPacket(null).getDataObj());
        assertNull(new AojPacket(new byte[0]).getCmd());
        // AA02 ends before its command byte, so even getCmd is null.
        assertNull(packet("AA02").getCmd());
        // a reading frame with no room for its payload
        assertNull(packet("AA02C1").getDataObj());
        // a length past the end of the frame
        assertNull(packet("AA02C50501A07B").getDataObj());
        // D002 stops before its length byte; the next frame claims 0C (12) payload bytes but
        // carries four.
        assertNull(packet("D002").getDataObj());
        assertNull(packet("D0020CD8000000").getDataObj());
        // A lone 80 byte, the oximeter's waveform type, with nothing after it.
        assertNull(packet("80").getDataObj());
        // an empty SyncDataResp keeps its cmd: it ends a history transfer
        AojPacket end = packet("AA02C300C1");
        assertEquals(AHTempCmd.SyncDataResp, end.getCmd());
        assertNull(end.getDataObj());
    }

    @Test
    public void bpmPayloadsOfTwoBytesAreResponsesAndEmptyResultsAreErrors() {
        // D0 02, length 02, then two payload bytes and a check byte: any two-byte payload reads as
        // a config response, EE EE as Success and 00 EE as Undefined.
        AHBpmConfigData resp = (AHBpmConfigData) packet("D00202EEEE00").getDataObj();
        assertEquals(AHBpmResp.Success, resp.getResp());
        assertEquals(AHBpmResp.Undefined, ((AHBpmConfigData) packet("D0020200EE00").getDataObj()).getResp());
        // Length 0C, payload CC 07 then zeros: with diastolic and pulse 0 the result is an error
        // whose code, 7, sits where systolic would.
        assertEquals("AHBpmErrorData", packet("D0020CCC070000000000000000000000").getDataObj().getClass().getSimpleName());
    }

    @Test
    public void settingsAreFramedAsTheDevicesRead() {
        // SyncData carries no data, so its length is 00, and the XOR of 01, D3 and 00 gives the D2
        // check byte.
        assertEquals("AA01D300D2", ByteUtils.toHexString(new AHTempSetting(AHTempCmd.SyncData).encodeCmdBytes()));
        AHTempSetting mode = new AHTempSetting(AHTempCmd.ConfigMode);
        mode.setMode(AHTempMode.Ear);
        mode.setUnit(1);
        // Length 02, then the Ear mode byte 03 and unit 01; 01^D6^02^03^01 gives D7.
        assertEquals("AA01D6020301D7", ByteUtils.toHexString(mode.encodeCmdBytes()));
        // CRC-8/MAXIM of "123456789" is A1
        assertEquals(0xA1, AojProtocolUtil.calcChecksum("123456789".getBytes(), 9));
        // BE B0, length 03, payload D9 03 01, then a CRC byte; BpmStandIn reads this payload as
        // voice switched on.
        assertEquals("BEB003D903014F", ByteUtils.toHexString(new AHBpmConfigSetting(AHBpmConfig.VoiceControl, true).encodeCmdBytes()));
        assertNull(AojPacket.encodePacket(new byte[0]));
    }

    @Test
    public void phoneTimeBytesReadBackAsNow() {
        long now = System.currentTimeMillis() / 1000;
        byte[] bpmTime = BTCurrentTime.getBpmTime();
        // CC, then 128/82/66 and a user byte of 0, then the time bytes, as BpmStandIn.measure lays
        // a result out; 5 + 7 fills the 12-byte buffer exactly.
        AHBpmData result = new AHBpmData(ByteBuffer.allocate(12).put(ByteUtils.hexToBytes("CC80524200")).put(bpmTime).array());
        // Two seconds of slack covers the clock ticking between now and getBpmTime.
        assertTrue(Math.abs(result.getUtc() - now) <= 2);
        assertFalse(result.isError());

        byte[] minutes = BTCurrentTime.getAojProtocolTime(false);
        // Laid out as ThermometerStandIn.addRecord does: index 1, the minute-resolution time, 0x10
        // putting mode 1 in the month byte's high nibble, then 0x0E49.
        byte[] history = {1, minutes[0], (byte) (minutes[1] | 0x10), minutes[2], minutes[3], minutes[4], 0x0E, 0x49};
        AHTempData record = new AHTempData(history);
        assertTrue(record.isHistoryMarker());
        // Whole minutes with one minute of delta, so a minute turning over between the reads still
        // passes.
        assertEquals(now / 60, (record.getUtc() + 1) / 60, 1);

        byte[] seconds = BTCurrentTime.getAojProtocolTime(true);
        // Two bytes of 1, the six time bytes and 3657 as a big-endian short fill the ten bytes
        // exactly.
        ByteBuffer newHistory = ByteBuffer.allocate(10).put((byte) 1).put((byte) 1).put(seconds).putShort((short) 3657);
        AHTempData newRecord = new AHTempData(AHTempCmd.NewSyncDataResp, newHistory.array());
        assertTrue(Math.abs(newRecord.getUtc() - now) <= 2);
        // 3657 / 100 would be 36.57, outside this 0.01 delta, so the parser's value lands at 36.6.
        assertEquals(36.6f, newRecord.getTemp(), 0.01f);
    }
}
