/*
 * Runs the plug-in under Robolectric with Bluetooth LE enabled and drives each public call against
 * stub peripherals for a thermometer, an oximeter and a blood pressure meter. setUp gives every
 * test a fresh plug-in, and run advances simulated main-looper time so that queued GATT events,
 * startup steps and delayed reconnects happen within a test. Recorder and PushResult capture
 * callbacks in order, so tests can assert on the last state or on the nth data item of a type.
 * Tests that connect expect the whole startup to finish within 3000 ms of simulated time.
 */
package com.pridevan.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfig;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigSetting;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmDeviceSn;
import com.pridevan.plugin.ble.data.bpm.AHBpmErrorData;
import com.pridevan.plugin.ble.data.bpm.AHBpmProcessData;
import com.pridevan.plugin.ble.data.bpm.AHBpmRemoveSetting;
import com.pridevan.plugin.ble.data.bpm.AHBpmStatus;
import com.pridevan.plugin.ble.data.bpm.AHBpmSyncResp;
import com.pridevan.plugin.ble.data.bpm.AHBpmSyncSetting;
import com.pridevan.plugin.ble.data.po.AHPlethysmogram;
import com.pridevan.plugin.ble.data.po.AHSpO2;
import com.pridevan.plugin.ble.data.po.AHSpO2Alarm;
import com.pridevan.plugin.ble.data.po.AHSpO2AlarmSetting;
import com.pridevan.plugin.ble.data.po.AHSpO2SyncSetting;
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempErrorData;
import com.pridevan.plugin.ble.data.temp.AHTempMode;
import com.pridevan.plugin.ble.data.temp.AHTempModeData;
import com.pridevan.plugin.ble.data.temp.AHTempSetting;
import com.pridevan.plugin.ble.data.temp.AHTempStatus;
import com.pridevan.plugin.ble.data.temp.AHTempSummary;
import com.pridevan.plugin.ble.stubs.AojPeripheral;
import com.pridevan.plugin.ble.stubs.BpmStandIn;
import com.pridevan.plugin.ble.stubs.OximeterStandIn;
import com.pridevan.plugin.ble.stubs.ThermometerStandIn;
import com.pridevan.plugin.ble.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each job of the plug-in, run through AHDevicePlugin as an app calls it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AHDevicePluginTest {

    /**
     * The MACs differ so one test can run all three devices at once; the device-id assertion
     * depends on their colon-separated form.
     */
    static final String THERMOMETER = "A4:C1:38:00:00:01";
    static final String OXIMETER = "A4:C1:38:00:00:02";
    static final String BPM = "A4:C1:38:00:00:03";

    private Application context;
    private BluetoothAdapter adapter;
    private AHDevicePlugin plugin;
    /**
     * Each test instance gets its own recorder, so it starts empty for every test.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Keeps every state, info and data callback, in order.
     */
    static class Recorder extends OnSyncingListener {
        /**
         * Each entry is the MAC and the state name joined by a space, for example
         * "A4:C1:38:00:00:02 ConnectSuccess".
         */
        final List<String> states = new ArrayList<>();
        final List<BTDeviceInfo> infos = new ArrayList<>();
        final List<IDeviceData> data = new ArrayList<>();

        @Override
        public void onStateChanged(String device, BTConnectState state) {
            states.add(device + " " + state);
        }

        @Override
        public void onDeviceInfoUpdate(String deviceKey, BTDeviceInfo deviceInfo) {
            // deviceKey is ignored; tests read the MAC from the info itself.
            infos.add(deviceInfo);
        }

        @Override
        public void onDeviceDataUpdate(String device, IDeviceData deviceData) {
            data.add(deviceData);
        }

        @SuppressWarnings("unchecked")
        <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (IDeviceData item : data) {
                if (type.isInstance(item)) {
                    found.add((T) item);
                }
            }
            return found;
        }
    }

    /**
     * Records what a push gives.
     */
    static class PushResult extends OnSettingListener {
        /**
         * A success entry holds the key passed back and a failure entry the numeric error code; an
         * empty list means no result arrived.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onSuccess(String deviceKey) {
            results.add("success " + deviceKey);
        }

        @Override
        public void onFailure(int errorCode) {
            results.add("failure " + errorCode);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The LE feature and an enabled adapter are both set before initPlugin, which must return
        // true here; setUpAndStatus turns the feature off to see it refuse.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        plugin = new AHDevicePlugin();
        assertTrue(plugin.initPlugin(context));
    }

    /**
     * Robolectric's idleFor moves the main looper's clock forward and runs every task due in that
     * span, including postDelayed ones, so tests step time with it instead of sleeping.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BTDeviceInfo device(AojPeripheral standIn, BTDeviceType type) {
        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress(standIn.mac);
        info.setDeviceName(standIn.name);
        // The type goes in as its numeric value, the form BTDeviceInfo stores.
        info.setDeviceType(type.getValue());
        return info;
    }

    /**
     * Shared setup: registers one device, starts auto-connect and allows 3000 ms for the link and
     * the startup queue before asserting ConnectSuccess.
     */
    private void connect(AojPeripheral standIn, BTDeviceType type) {
        plugin.addDevice(device(standIn, type));
        plugin.startAutoConnect(recorder);
        run(3000);
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(standIn.mac));
    }

    private PushResult push(String key, com.pridevan.plugin.ble.data.BTDeviceSyncSetting setting) {
        PushResult result = new PushResult();
        // The result listener travels with the setting; running 1000 ms lets the write, the
        // device's answer and the callback complete.
        plugin.pushSetting(key, setting, result);
        run(1000);
        return result;
    }

    @Test
    public void setUpAndStatus() {
        assertTrue(plugin.isSupportBLE());
        assertTrue(plugin.isBluetoothAvailable());
        assertEquals(BTManagerStatus.Free, plugin.getManagerStatus());
        assertEquals(IDevicePluginAbility.VERSION, plugin.getVersion());
        // Disabling the adapter after init shows that isBluetoothAvailable follows the current
        // adapter state.
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.isBluetoothAvailable());
        // A new plug-in is used because this one is already initialised; without the LE feature,
        // initPlugin returns false.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new AHDevicePlugin().initPlugin(context));
    }

    @Test
    public void autoConnectRunsEachHandlerToConnectSuccess() {
        ThermometerStandIn thermometer = new ThermometerStandIn(THERMOMETER, 1, 0xA0, 123);
        OximeterStandIn oximeter = new OximeterStandIn(OXIMETER);
        BpmStandIn bpm = new BpmStandIn(BPM, 2, 3, "SN1");
        plugin.setDevices(Arrays.asList(device(thermometer, BTDeviceType.Thermometer),
                device(oximeter, BTDeviceType.Oximeter), device(bpm, BTDeviceType.BloodPressureMeter)));
        // Before startAutoConnect, a listed device has no state yet, so Unknown is reported.
        assertEquals(BTConnectState.Unknown, plugin.checkConnectState(OXIMETER));
        assertTrue(plugin.startAutoConnect(recorder));
        // The status is already Syncing when startAutoConnect returns, before any link is up.
        assertEquals(BTManagerStatus.Syncing, plugin.getManagerStatus());
        run(3000);
        for (String mac : new String[]{THERMOMETER, OXIMETER, BPM}) {
            assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(mac));
            assertTrue(recorder.states.contains(mac + " ConnectSuccess"));
        }
        assertEquals(3, recorder.infos.size());
        for (BTDeviceInfo info : recorder.infos) {
            // A device id is the MAC without colons with "0000" appended; for example,
            // A4:C1:38:00:00:01 gives A4C1380000010000.
            assertEquals(info.getMacAddress().replace(":", "") + "0000", info.getDeviceId());
        }

        Recorder second = new Recorder();
        // Swapping the listener before stopping shows that the three state callbacks from the
        // stop, one per device, reach only the new listener.
        plugin.resetSyncingListener(second);
        assertTrue(plugin.stopAutoConnect());
        assertEquals(3, second.states.size());
        assertEquals(BTConnectState.Disconnect, plugin.checkConnectState(BPM));
        assertEquals(BTManagerStatus.Free, plugin.getManagerStatus());
        // A MAC that was never added reads Unknown.
        assertEquals(BTConnectState.Unknown, plugin.checkConnectState("00:00:00:00:00:00"));
    }
    @Test
    public void adapterOffDropsLinksAndOnConnectsAgain() {
        ThermometerStandIn thermometer = new ThermometerStandIn(THERMOMETER, 1, 0xA0, 123);
        // Only a registered receiver sees adapter broadcasts, which the last part of this test
        // checks.
        plugin.registerReceiver(context);
        connect(thermometer, BTDeviceType.Thermometer);
        // Only the broadcast is faked and the shadow adapter stays enabled, so the drop must come
        // from handling the event.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(6000);
        assertEquals(BTConnectState.Disconnect, plugin.checkConnectState(THERMOMETER));
        // After the longer wait, the last recorded state must be this device's Disconnect.
        assertEquals(THERMOMETER + " Disconnect", recorder.states.get(recorder.states.size() - 1));
        // STATE_ON must bring the device back within 3000 ms without another addDevice or
        // startAutoConnect.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(3000);
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(THERMOMETER));

        // After unregistering, a STATE_OFF broadcast leaves the link connected.
        plugin.unregisterReceiver();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(1000);
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(THERMOMETER));
    }

    @Test
    public void droppedLinkIsReportedAndMadeAgain() {
        ThermometerStandIn thermometer = new ThermometerStandIn(THERMOMETER, 1, 0xA0, 123);
        connect(thermometer, BTDeviceType.Thermometer);
        // drop ends the link from the peripheral's side, with no call on the plug-in.
        thermometer.drop();
        run(100);
        assertEquals(BTConnectState.Disconnect, plugin.checkConnectState(THERMOMETER));
        // Within 7000 ms the plug-in reconnects on its own and the startup runs again, which gives
        // a second AHTempStatus.
        run(7000);
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(THERMOMETER));
        assertEquals(2, recorder.of(AHTempStatus.class).size());
    }

    @Test
    public void searchKeepsTheFilteredTypes() {
        // Each stub advertises with its own RSSI; the scan caches all three even though the filter
        // keeps only the oximeter.
        new ThermometerStandIn(THERMOMETER, 1, 0xA0, 123).advertise(-50);
        new OximeterStandIn(OXIMETER).advertise(-60);
        new BpmStandIn(BPM, 1, 3, "SN1").advertise(-70);
        List<BTDeviceInfo> found = new ArrayList<>();
        OnSearchingListener listener = new OnSearchingListener() {
            @Override
            public void onSearchResults(BTDeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }
        };
        // A null filter is refused.
        assertFalse(plugin.searchDevice(null, listener));
        assertTrue(plugin.searchDevice(new BTScanFilter(Collections.singletonList(BTDeviceType.Oximeter)), listener));
        assertEquals(BTManagerStatus.Scanning, plugin.getManagerStatus());
        // found already holds the oximeter before any looper time has passed.
        assertEquals(1, found.size());
        BTDeviceInfo oximeter = found.get(0);
        assertEquals("AOJ-70B", oximeter.getDeviceName());
        assertEquals(OXIMETER, oximeter.getMacAddress());
        assertEquals(-60, oximeter.getRssi());
        assertEquals(BTDeviceType.Oximeter.getValue(), oximeter.getDeviceType());
        // Manufacturer data comes back as upper-case hex text.
        assertEquals("02000246", oximeter.getManufactureData());
        // Service UUIDs are listed in UUID.toString's lower-case form, here the AOJ service built
        // from "FFE0".
        assertEquals(Collections.singletonList("0000ffe0-0000-1000-8000-00805f9b34fb"), oximeter.getServiceUuid());
        // The cache holds every device seen, whether it passed the filter or not.
        assertEquals(3, plugin.getDeviceCaches().size());

        assertTrue(plugin.stopSearch());
        assertEquals(BTManagerStatus.Free, plugin.getManagerStatus());
        // After the scan stops, clearScanCache empties the cache.
        plugin.clearScanCache();
        assertTrue(plugin.getDeviceCaches().isEmpty());
        // a filter with no types keeps every type
        assertTrue(plugin.checkScanFilter(null, BTDeviceType.BloodPressureMeter.getValue()));
        // With the adapter off, even a valid filter makes searchDevice return false.
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.searchDevice(new BTScanFilter(null), listener));
    }

    @Test
    public void removingAConnectedDeviceLetsItGo() {
        OximeterStandIn oximeter = new OximeterStandIn(OXIMETER);
        connect(oximeter, BTDeviceType.Oximeter);
        // The first removal succeeds and reports Disconnect; a second finds nothing and returns
        // false.
        assertTrue(plugin.removeDevice(OXIMETER));
        assertFalse(plugin.removeDevice(OXIMETER));
        assertEquals(OXIMETER + " Disconnect", recorder.states.get(recorder.states.size() - 1));
        // A removed device reads Unknown, as if it had never been added.
        assertEquals(BTConnectState.Unknown, plugin.checkConnectState(OXIMETER));
        // This is the same 7000 ms that brings a dropped link back in
        // droppedLinkIsReportedAndMadeAgain; measure then gives false, as it does with sync off in
        // the oximeter test.
        run(7000);
        assertFalse(oximeter.measure(97, 70, 25));
        // A null device is refused.
        assertFalse(plugin.addDevice(null));
    }

    @Test
    public void thermometerReportsStatusHistoryModeReadingAndError() {
        ThermometerStandIn thermometer = new ThermometerStandIn(THERMOMETER, 1, 0xA0, 123);
        // The last argument is the stored temperature; the assertions expect 3657 back as 36.6
        // within 0.01.
        thermometer.addRecord(2022, 8, 16, 9, 30, 2, 3657);
        thermometer.addRecord(2022, 8, 17, 10, 45, 1, 3702);
        connect(thermometer, BTDeviceType.Thermometer);
        // The status read during startup carries the mode and the version as dotted text.
        AHTempStatus status = recorder.of(AHTempStatus.class).get(0);
        assertEquals(AHTempMode.Adult, status.getMode());
        assertEquals("1.2.3", status.getVersion());

        // SyncData returns the stored records as AHTempData, then a summary whose count matches
        // them.
        push(THERMOMETER, new AHTempSetting(AHTempCmd.SyncData));
        List<AHTempData> history = recorder.of(AHTempData.class);
        assertEquals(2, history.size());
        assertEquals(36.6f, history.get(0).getTemp(), 0.01f);
        assertEquals(AHTempMode.Children, history.get(0).getMode());
        // getUtc is in seconds, so it is scaled to milliseconds for Date and formatted in the
        // default time zone.
        assertEquals("2022-08-17 10:45:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(history.get(1).getUtc() * 1000)));
        assertEquals(2, recorder.of(AHTempSummary.class).get(0).getCount());

        AHTempSetting mode = new AHTempSetting(AHTempCmd.ConfigMode);
        mode.setMode(AHTempMode.Ear);
        // ConfigMode with Ear reports success under the device key, plus an AHTempModeData that
        // echoes the new mode.
        assertEquals(Collections.singletonList("success " + THERMOMETER), push(THERMOMETER, mode).results);
        assertEquals(AHTempMode.Ear, recorder.of(AHTempModeData.class).get(0).getMode());

        // A live reading of 3725 is expected back as 37.3; below, a second argument of 4 comes
        // back as the error code.
        thermometer.setMeasurement(3725, 0);
        push(THERMOMETER, new AHTempSetting(AHTempCmd.StartMeasuring));
        // Index 2 is the first live reading, after the two history records, and it is not a
        // history marker.
        AHTempData live = recorder.of(AHTempData.class).get(2);
        assertFalse(live.isHistoryMarker());
        assertEquals(37.3f, live.getTemp(), 0.01f);
        thermometer.setMeasurement(0, 4);
        push(THERMOMETER, new AHTempSetting(AHTempCmd.StartMeasuring));
        assertEquals(4, recorder.of(AHTempErrorData.class).get(0).getErrorCode());
    }

    @Test
    public void oximeterReportsSpO2WaveAndAlarmLimits() {
        OximeterStandIn oximeter = new OximeterStandIn(OXIMETER);
        connect(oximeter, BTDeviceType.Oximeter);
        // The last argument, 25, is expected back as a PI of 2.5.
        oximeter.measure(97, 72, 25);
        // The first argument comes back as the battery reported with the wave; the rest are the
        // samples, kept in order.
        oximeter.wave(3, 10, 20, 30);
        // Measurements arrive as notifications, so a short run delivers them.
        run(100);
        AHSpO2 spo2 = recorder.of(AHSpO2.class).get(0);
        assertEquals(97, spo2.getValue());
        assertEquals(72, spo2.getPulseRate());
        assertEquals(2.5f, spo2.getPi(), 0.01f);
        AHPlethysmogram wave = recorder.of(AHPlethysmogram.class).get(0);
        assertEquals("[10, 20, 30]", Arrays.toString(wave.getItems()));
        assertEquals(3, wave.getBattery());

        AHSpO2Alarm limits = new AHSpO2Alarm();
        limits.setMaxSpo2(99);
        limits.setMinSpo2(90);
        limits.setMaxPulseRate(120);
        limits.setMinPulseRate(50);
        // The device answers an alarm push with its limits, which are read back as an AHSpO2Alarm.
        assertEquals(Collections.singletonList("success " + OXIMETER), push(OXIMETER, new AHSpO2AlarmSetting(limits)).results);
        AHSpO2Alarm answer = recorder.of(AHSpO2Alarm.class).get(0);
        assertEquals(90, answer.getMinSpo2());
        assertEquals(120, answer.getMaxPulseRate());

        // With sync turned off, measure returns false; turning sync back on makes it return true
        // again.
        assertEquals(Collections.singletonList("success " + OXIMETER), push(OXIMETER, new AHSpO2SyncSetting(false)).results);
        assertFalse(oximeter.measure(96, 70, 20));
        assertEquals(Collections.singletonList("success " + OXIMETER), push(OXIMETER, new AHSpO2SyncSetting(true)).results);
        assertTrue(oximeter.measure(96, 70, 20));
    }

    @Test
    public void bpmReportsPressureResultErrorSerialAndConfig() {
        // The last argument is the serial number that the GetSn push reads back.
        BpmStandIn bpm = new BpmStandIn(BPM, 2, 3, "AOJ30B0042");
        // The first three numbers are the result; the last three are the pressures reported while
        // measuring, in order.
        bpm.setMeasurement(128, 82, 66, 0, 60, 120, 180);
        connect(bpm, BTDeviceType.BloodPressureMeter);
        // The startup queue's first write to the meter is checked by its leading byte.
        assertEquals(0xB1, bpm.payloads.get(0)[0] & 0xFF);
        AHBpmStatus status = recorder.of(AHBpmStatus.class).get(0);
        // The status from startup holds the current user and battery given to the stub's
        // constructor.
        assertEquals(2, status.getCurrentUser());
        assertEquals(3, status.getBattery());

        push(BPM, new AHBpmConfigSetting(AHBpmConfig.StartMeasuring));
        List<AHBpmProcessData> pressures = recorder.of(AHBpmProcessData.class);
        assertEquals(3, pressures.size());
        assertEquals(180, pressures.get(2).getPressure());
        AHBpmData result = recorder.of(AHBpmData.class).get(0);
        assertEquals(128, result.getSystolic());
        assertEquals(82, result.getDiastolic());
        assertEquals(66, result.getPulse());
        assertEquals(2, result.getUserNumber());
        // The meter counts one acknowledgement for the finished result.
        assertEquals(1, bpm.acknowledged);

        // This setup yields an error whose code, 5, is the first argument; errors are acknowledged
        // too, which raises the count to 2.
        bpm.setMeasurement(5, 0, 0, 1);
        push(BPM, new AHBpmConfigSetting(AHBpmConfig.StartMeasuring));
        assertEquals(5, recorder.of(AHBpmErrorData.class).get(0).getErrorCode());
        assertEquals(2, bpm.acknowledged);

        push(BPM, new AHBpmConfigSetting(AHBpmConfig.GetSn));
        assertEquals("AOJ30B0042", recorder.of(AHBpmDeviceSn.class).get(0).getDeviceSn());
        // VoiceControl with true is echoed back as an AHBpmConfigData that carries the config and
        // the voice state.
        assertEquals(Collections.singletonList("success " + BPM), push(BPM, new AHBpmConfigSetting(AHBpmConfig.VoiceControl, true)).results);
        AHBpmConfigData config = recorder.of(AHBpmConfigData.class).get(0);
        assertEquals(AHBpmConfig.VoiceControl, config.getConfig());
        assertTrue(config.isVoiceState());

        // Syncing user 3 is answered with an AHBpmSyncResp naming that user.
        assertEquals(Collections.singletonList("success " + BPM), push(BPM, new AHBpmSyncSetting(3)).results);
        assertEquals(3, recorder.of(AHBpmSyncResp.class).get(0).getUserNumber());
        assertEquals(Collections.singletonList("success " + BPM), push(BPM, new AHBpmRemoveSetting(true)).results);
        // The remove push's bytes are the last payload the meter received.
        assertEquals("D7FF00", ByteUtils.toHexString(bpm.payloads.get(bpm.payloads.size() - 1)));
    }

    @Test
    public void pushFailsForUnknownUnconnectedOrUnreadyDevices() {
        // With no device added yet, the plug-in answers DeviceUnsupported.
        assertEquals(Collections.singletonList("failure " + BTErrorCode.DeviceUnsupported.getCode()),
                push(BPM, new AHBpmConfigSetting(AHBpmConfig.GetSn)).results);
        BpmStandIn bpm = new BpmStandIn(BPM, 2, 3, "SN1");
        plugin.addDevice(device(bpm, BTDeviceType.BloodPressureMeter));
        // Once the device is added but auto-connect has not started, the answer is
        // ManagerStateError.
        assertEquals(Collections.singletonList("failure " + BTErrorCode.ManagerStateError.getCode()),
                push(BPM, new AHBpmConfigSetting(AHBpmConfig.GetSn)).results);
        plugin.startAutoConnect(recorder);
        run(100);
        // 100 ms into startup the push fails at once, before any run, still with
        // ManagerStateError.
        PushResult early = new PushResult();
        plugin.pushSetting(BPM, new AHBpmConfigSetting(AHBpmConfig.GetSn), early);
        assertEquals(Collections.singletonList("failure " + BTErrorCode.ManagerStateError.getCode()), early.results);
        // a result acknowledged while the time is set leaves each startup step to run once
        assertEquals(1, bpm.payloads.size());
        // The meter sends a result mid-startup; after 3000 ms that result has been acknowledged
        // once and the device accepts pushes.
        bpm.measure();
        run(3000);
        assertEquals(1, bpm.acknowledged);
        assertEquals(Collections.singletonList("success " + BPM), push(BPM, new AHBpmConfigSetting(AHBpmConfig.GetSn)).results);
    }

    @Test
    public void debugLogCollectsPluginAndHandlerLines() throws Exception {
        // The log file's logs folder does not exist yet, so the read below works only if
        // openDebugMode creates it.
        File log = new File(Files.createTempDirectory("ble").toFile(), "logs/debug.txt");
        // This line is written before debug mode opens, so it must not appear in the file.
        plugin.appendlog("before opening");
        plugin.openDebugMode(log.getPath());
        // A saved message is written as the tag, a space and the message.
        plugin.saveDebugMessage(true, "App", "saved message");
        plugin.appendlog("appended line");
        connect(new OximeterStandIn(OXIMETER), BTDeviceType.Oximeter);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("App saved message"));
        assertTrue(text.contains("appended line"));
        // The device handler logs each state change as the MAC, then "#State=", then the state
        // name.
        assertTrue(text.contains(OXIMETER + " #State=ConnectSuccess"));
        assertFalse(text.contains("before opening"));
    }
}
