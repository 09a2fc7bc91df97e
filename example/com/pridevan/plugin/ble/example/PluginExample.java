/*
 * Runs the plug-in end to end inside a Robolectric test, against the ThermometerStandIn,
 * OximeterStandIn and BpmStandIn objects, and prints what each step returns or reports. Everything
 * the plug-in posts lands on the main looper, and only run advances that looper, so each step that
 * waits on devices is followed by a run call of a set length. The order of steps matters:
 * initPlugin comes before any other call, devices are listed before startAutoConnect connects
 * them, and settings are pushed only once handlers exist.
 */
package com.pridevan.plugin.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pridevan.plugin.ble.AHDevicePlugin;
import com.pridevan.plugin.ble.OnSearchingListener;
import com.pridevan.plugin.ble.OnSettingListener;
import com.pridevan.plugin.ble.OnSyncingListener;
import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfig;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigSetting;
import com.pridevan.plugin.ble.data.po.AHSpO2SyncSetting;
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempSetting;
import com.pridevan.plugin.ble.stubs.BpmStandIn;
import com.pridevan.plugin.ble.stubs.OximeterStandIn;
import com.pridevan.plugin.ble.stubs.ThermometerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * An app's part, under Robolectric, against the device stand-ins in stubs/: prints what each job
 * of the plug-in gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Advances Robolectric's paused main looper by the given time and runs every task that falls
     * due in it, including the plug-in's handler work and its operation timeouts.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void main() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without this feature isSupportBLE, and so initPlugin, reports false.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // searchDevice returns false while the adapter is off, so the shadow adapter is switched
        // on first.
        shadowOf(adapter).setEnabled(true);

        ThermometerStandIn thermometer = new ThermometerStandIn("A4:C1:38:00:00:01", 1, 0xA0, 123);
        thermometer.addRecord(2022, 8, 16, 9, 30, 1, 3657);
        thermometer.setMeasurement(3712, 0);
        OximeterStandIn oximeter = new OximeterStandIn("A4:C1:38:00:00:02");
        BpmStandIn bpm = new BpmStandIn("A4:C1:38:00:00:03", 1, 2, "AOJ30B0001");
        bpm.setMeasurement(121, 79, 64, 0, 80, 140);
        // Each object starts advertising here, so the search below can find it.
        thermometer.advertise(-55);
        oximeter.advertise(-60);
        bpm.advertise(-65);

        // 1. set-up and status, 10. debug log
        AHDevicePlugin plugin = new AHDevicePlugin();
        // At this point the status is Free, because no search listener is set and auto-connect is
        // off.
        System.out.println("initPlugin: " + plugin.initPlugin(context) + ", BLE: " + plugin.isSupportBLE()
                + ", bluetooth: " + plugin.isBluetoothAvailable() + ", version: " + plugin.getVersion()
                + ", status: " + plugin.getManagerStatus());
        File log = new File(Files.createTempDirectory("ble").toFile(), "debug.log");
        // openDebugMode creates any missing parent folders and writes a first line;
        // saveDebugMessage with false writes only to this file, not to Logcat.
        plugin.openDebugMode(log.getPath());
        plugin.saveDebugMessage(false, "Example", "debug mode on");

        // 2. adapter broadcasts
        plugin.registerReceiver(context);

        // 3. search, keeping thermometers and blood-pressure meters
        plugin.searchDevice(new BTScanFilter(Arrays.asList(BTDeviceType.Thermometer, BTDeviceType.BloodPressureMeter)),
                new OnSearchingListener() {
                    @Override
                    public void onSearchResults(BTDeviceInfo deviceInfo) {
                        // addDevice here only lists the device, because auto-connect is not on
                        // yet.
                        System.out.println("found: " + deviceInfo.getBroadcastData() + " " + deviceInfo.getDeviceSimplifyInfo());
                        // 4. device list
                        plugin.addDevice(deviceInfo);
                    }
                });
        // The status reads Scanning while the search listener is set; the cache counts every scan
        // result so far, of any type.
        System.out.println("status while searching: " + plugin.getManagerStatus() + ", cached: " + plugin.getDeviceCaches().size());
        plugin.stopSearch();
        // The cache also keeps results the filter leaves out, so the oximeter is taken from it
        // after the search and listed by hand.
        for (BTDeviceInfo cached : plugin.getDeviceCaches()) {
            if (cached.getDeviceType() == BTDeviceType.Oximeter.getValue()) {
                plugin.addDevice(cached);
            }
        }

        // 5. auto-connect
        plugin.startAutoConnect(new OnSyncingListener() {
            @Override
            public void onStateChanged(String device, BTConnectState state) {
                System.out.println("state: " + device + " " + state);
            }

            @Override
            public void onDeviceInfoUpdate(String deviceKey, BTDeviceInfo deviceInfo) {
                System.out.println("info: " + deviceKey + " id=" + deviceInfo.getDeviceId());
            }

            @Override
            public void onDeviceDataUpdate(String device, IDeviceData deviceData) {
                System.out.println("data: " + device + " " + deviceData);
            }
        });
        // Gives the plug-in three seconds of looper time to connect the listed devices and report
        // their states to the listener above.
        run(3000);
        // checkConnectState gives the last state reported for the thermometer, or Unknown if none
        // has been reported.
        System.out.println("status: " + plugin.getManagerStatus() + ", thermometer: " + plugin.checkConnectState(thermometer.mac));

        // 6-9. settings and the data they bring
        AHTempSetting mode = new AHTempSetting(AHTempCmd.ConfigMode);
        mode.setMode(com.pridevan.plugin.ble.data.temp.AHTempMode.Ear);
        // Row i of settings is pushed to keys[i], so the rows must follow the order of keys and
        // match its length.
        BTDeviceSyncSetting[][] settings = {
                {new AHTempSetting(AHTempCmd.SyncData), mode, new AHTempSetting(AHTempCmd.StartMeasuring)},
                {new AHSpO2SyncSetting(true)},
                {new AHBpmConfigSetting(AHBpmConfig.StartMeasuring), new AHBpmConfigSetting(AHBpmConfig.GetSn)}};
        String[] keys = {thermometer.mac, oximeter.mac, bpm.mac};
        for (int i = 0; i < keys.length; i++) {
            for (BTDeviceSyncSetting setting : settings[i]) {
                // Each push gets its own listener, and the plug-in matches each result to it by
                // that setting's message key.
                plugin.pushSetting(keys[i], setting, new OnSettingListener() {
                    @Override
                    public void onSuccess(String deviceKey) {
                        System.out.println("push " + setting + ": success " + deviceKey);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        System.out.println("push " + setting + ": failure " + errorCode);
                    }
                });
                // Gives each push a second of looper time before the next one is sent.
                run(1000);
            }
        }
        // Drives the oximeter object with the given values; run(100) then lets the looper deliver
        // whatever they cause.
        oximeter.measure(98, 68, 31);
        oximeter.wave(3, 12, 40, 77, 40, 12);
        run(100);

        // 2. the adapter goes off and on again
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(1000);
        // Three seconds of looper time follow, so links can form again after the adapter is back
        // on.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(3000);

        // 4. a connected device is let go; then everything stops
        System.out.println("removeDevice: " + plugin.removeDevice(oximeter.mac) + ", state: " + plugin.checkConnectState(oximeter.mac));
        // stopAutoConnect ends every remaining link and the receiver is then dropped; with the
        // search already stopped, the status reads Free.
        plugin.stopAutoConnect();
        plugin.unregisterReceiver();
        System.out.println("status: " + plugin.getManagerStatus());
        // appendlog ends each message with a newline, so the count follows the number of messages
        // logged; a message that holds newlines counts more than once.
        System.out.println("debug log: " + Files.readAllLines(log.toPath()).size() + " lines in " + log);
    }
}
