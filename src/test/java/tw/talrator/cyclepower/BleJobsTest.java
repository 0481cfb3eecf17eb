package tw.talrator.cyclepower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.preference.PreferenceManager;

import com.ansca.corona.CoronaView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.talrator.cyclepower.domain.UUIDList;
import tw.talrator.cyclepower.fragement.CoronaFragment;
import tw.talrator.cyclepower.service.BLEService;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    private static final String POWER = "AA:BB:CC:00:00:01";
    private static final String HEART = "AA:BB:CC:00:00:02";
    private static final String SPEED = "AA:BB:CC:00:00:03";
    private CoronaView corona;

    @Before
    public void launch() {
        corona = AppHarness.launchCorona();
    }

    private BluetoothGatt connect(String address, String name, java.util.UUID service, java.util.UUID[][] services,
                                  java.util.UUID... readOnly) {
        BluetoothDevice device = Sensors.device(address, name);
        AppHarness.lua(corona, "BLEScan", null);
        Sensors.advertise(Sensors.advert(device, -60, service));
        int before = shadowOf(device).getBluetoothGatts().size();
        AppHarness.lua(corona, "BLEConnant", address);
        BluetoothGatt gatt = Sensors.accept(device, before, services, readOnly);
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "BELConnant").stream().anyMatch(s -> s.contains(address)));
        return gatt;
    }

    @Test
    public void scanListsTypedNamedSensors() throws Exception {
        AppHarness.lua(corona, "BLEScan", null);
        Sensors.advertise(
                Sensors.advert(Sensors.device(POWER, "PowerPro_1"), -60, UUIDList.CYCLING_SERVICE_UUID),
                Sensors.advert(Sensors.device(HEART, "HRM"), -70, UUIDList.HEART_RATE_SERVICE_UUID),
                Sensors.advert(Sensors.device(SPEED, "Cadence"), -80, UUIDList.SPEED_SERVICE_UUID),
                Sensors.advert(Sensors.device("AA:BB:CC:00:00:04", null), -50, UUIDList.CYCLING_SERVICE_UUID),
                Sensors.advert(Sensors.device("AA:BB:CC:00:00:05", "Lamp"), -50, null));
        List<String> tables = AppHarness.sent(corona, "BLE_table");
        JSONArray table = new JSONArray(tables.get(tables.size() - 1));
        assertEquals(3, table.length());
        JSONObject power = table.getJSONObject(0);
        assertEquals("PowerPro_1", power.getString("name"));
        assertEquals(-60, power.getInt("rssi"));
        assertEquals(POWER, power.getString("uid"));
        assertEquals("b", power.getString("dType"));
        assertEquals("h", table.getJSONObject(1).getString("dType"));
        assertEquals("c", table.getJSONObject(2).getString("dType"));

        JSONObject list = new JSONObject((String) AppHarness.lua(corona, "BLEList", null));
        assertEquals(-70, list.getInt("HRM"));
        assertEquals(4, list.length());

        AppHarness.lua(corona, "BLEStop", null);
        assertTrue(shadowOf(Sensors.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Bluetooth goes off during a scan, which the phone then drops (with no scanning while off);
        // a stop asked meanwhile still counts, so the next scan runs once Bluetooth is back.
        AppHarness.lua(corona, "BLEScan", null);
        BluetoothLeScanner scanner = Sensors.adapter().getBluetoothLeScanner();
        shadowOf(Sensors.adapter()).setBleScanAlwaysAvailable(false);
        Sensors.adapter().disable();
        shadowOf(scanner).getScanCallbacks().forEach(scanner::stopScan);
        AppHarness.lua(corona, "BLEStop", null);
        Sensors.adapter().enable();
        AppHarness.lua(corona, "BLEScan", null);
        assertEquals(1, shadowOf(Sensors.adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void aWantedSensorReportedTooSoonForTheTableIsStillConnected() {
        BluetoothDevice heart = Sensors.device(HEART, "HRM");
        BluetoothDevice power = Sensors.device(POWER, "PowerPro_1");
        AppHarness.lua(corona, "BLEScan", null);
        AppHarness.lua(corona, "BLEConnant", POWER);
        AppHarness.idle(200);
        // the power meter is first seen right after the strap, too soon for a table; the strap's
        // next report, with a table, stops the scan
        Sensors.report(Sensors.advert(heart, -70, UUIDList.HEART_RATE_SERVICE_UUID));
        Sensors.report(Sensors.advert(power, -60, UUIDList.CYCLING_SERVICE_UUID));
        AppHarness.idle(200);
        Sensors.advertise(Sensors.advert(heart, -70, UUIDList.HEART_RATE_SERVICE_UUID));
        Sensors.accept(power, 0, Sensors.POWER_METER);
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "BELConnant").contains("ON,PowerPro_1," + POWER + ",b"));
    }

    @Test
    public void sensorsThatFindTheirServicesTogetherAreBothRegistered() {
        BluetoothDevice heart = Sensors.device(HEART, "HRM");
        BluetoothDevice power = Sensors.device(POWER, "PowerPro_1");
        AppHarness.lua(corona, "BLEScan", null);
        Sensors.advertise(Sensors.advert(heart, -70, UUIDList.HEART_RATE_SERVICE_UUID),
                Sensors.advert(power, -60, UUIDList.CYCLING_SERVICE_UUID));
        AppHarness.lua(corona, "BLEConnant", HEART);
        BluetoothGatt heartGatt = Sensors.awaitGatt(heart, 0);
        AppHarness.lua(corona, "BLEConnant", POWER);
        BluetoothGatt powerGatt = Sensors.awaitGatt(power, 0);
        // the heart-rate strap heads the queue when the app classifies them
        Sensors.serve(heartGatt, Sensors.HEART_RATE);
        Sensors.serve(powerGatt, Sensors.POWER_METER);
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "BELConnant").containsAll(
                List.of("ON,HRM," + HEART + ",h", "ON,PowerPro_1," + POWER + ",b")));
        assertFalse(AppHarness.sent(corona, "BELConnant").stream().anyMatch(s -> s.startsWith("OFF")));
    }

    @Test
    public void aPowerMeterWhoseBatteryAndPieCannotNotifyStillConnects() {
        connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER,
                UUIDList.BATTERY_CHAR_UUID, UUIDList.RIGHT_BATTERY_CHAR_UUID, UUIDList.POWER_PIE_CHAR_UUID);
        assertEquals("ON,PowerPro_1," + POWER + ",b", AppHarness.sent(corona, "BELConnant").get(0));
        assertEquals(List.of("85"), AppHarness.sent(corona, "battery"));
    }

    @Test
    public void powerMeterConnectsAndIsReconnectedAfterDropping() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        assertEquals("ON,PowerPro_1," + POWER + ",b", AppHarness.sent(corona, "BELConnant").get(0));
        assertEquals(POWER, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("RECONNECT_ADDRESS", null));

        shadowOf(gatt).notifyDisconnection(POWER);
        AppHarness.idle(300);
        assertEquals("OFF,PowerPro_1," + POWER + ",b", AppHarness.sent(corona, "BELConnant").get(1));
        Sensors.accept(gatt.getDevice(), shadowOf(gatt.getDevice()).getBluetoothGatts().indexOf(gatt) + 1, Sensors.POWER_METER);
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "BELConnant").size() == 3);
        assertEquals("ON,PowerPro_1," + POWER + ",b", AppHarness.sent(corona, "BELConnant").get(2));
    }

    @Test
    public void closeAndCleanReportOffAndForgetTheReconnectAddress() {
        BluetoothGatt power = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        connect(HEART, "HRM", UUIDList.HEART_RATE_SERVICE_UUID, Sensors.HEART_RATE);
        assertTrue(AppHarness.sent(corona, "BELConnant").contains("ON,HRM," + HEART + ",h"));
        int gatts = shadowOf(power.getDevice()).getBluetoothGatts().size();

        AppHarness.lua(corona, "BLEclose", POWER);
        AppHarness.idle(200);
        assertTrue(AppHarness.sent(corona, "BELConnant").contains("OFF,PowerPro_1," + POWER + ",b"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("RECONNECT_ADDRESS", null));
        assertFalse(CoronaFragment.isAutoReconnect());

        AppHarness.lua(corona, "BLEClean", null);
        AppHarness.idle(200);
        assertTrue(AppHarness.sent(corona, "BELConnant").contains("OFF,HRM," + HEART + ",h"));
        // closed on request: not reconnected
        assertEquals(gatts, shadowOf(power.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void powerSamplesGiveMsgAndTraining() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        Sensors.notify(gatt, UUIDList.CYCLING_CHAR_UUID, 0, 0, 200, 0, 50, 10, 0, 0, 0);
        assertTrue(AppHarness.sent(corona, "msg").isEmpty());
        // 2 crank revolutions in 1.5 s
        Sensors.notify(gatt, UUIDList.CYCLING_CHAR_UUID, 0, 0, 210, 0, 52, 12, 0, 0, 6);
        assertTrue(AppHarness.sent(corona, "msg").get(0).startsWith("210,52,80,"));

        Sensors.notify(gatt, UUIDList.CYCLING_CHAR_UUID, 0, 0, 100, 0, 5, 0, 0, 0, 0, 4);
        Sensors.notify(gatt, UUIDList.CYCLING_CHAR_UUID, 0, 0, 120, 0, 30, 0, 6, 0, 0, 0, 0, 8);
        assertEquals(List.of("100,0,5,1024", "120,30,6,2048"), AppHarness.sent(corona, "training"));
    }

    @Test
    public void heartRateSpeedPieAndBatteryReachCorona() {
        BluetoothGatt power = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        // read when the power meter connects
        assertEquals(List.of("85"), AppHarness.sent(corona, "battery"));
        assertEquals(List.of("80"), AppHarness.sent(corona, "battery2"));
        assertEquals(List.of("500102030405"), AppHarness.sent(corona, "extend"));
        Sensors.notify(power, UUIDList.BATTERY_CHAR_UUID, 84);
        assertEquals("84", AppHarness.sent(corona, "battery").get(1));

        Sensors.notify(power, UUIDList.POWER_PIE_CHAR_UUID, 1, 2, 3, 4, 0xFF, 0, 0x3F, 5, 6, 7, 8);
        Sensors.notify(power, UUIDList.POWER_PIE_CHAR_UUID, 0x0A, 0xFF);
        assertEquals(List.of("1,2,3,4,63,48,0,63,5,6,7,8"), AppHarness.sent(corona, "pie"));
        assertEquals(List.of("0AFF"), AppHarness.sent(corona, "pie2"));

        BluetoothGatt heart = connect(HEART, "HRM", UUIDList.HEART_RATE_SERVICE_UUID, Sensors.HEART_RATE);
        Sensors.notify(heart, UUIDList.HEART_RATE_CHAR_UUID, 0, 72);
        // flags bit 0: a 16-bit value
        Sensors.notify(heart, UUIDList.HEART_RATE_CHAR_UUID, 1, 0x2C, 1);
        assertEquals(List.of("72", "300"), AppHarness.sent(corona, "HR"));

        BluetoothGatt speed = connect(SPEED, "Cadence", UUIDList.SPEED_SERVICE_UUID, Sensors.SPEED);
        Sensors.notify(speed, UUIDList.SPEED_CHAR_UUID, 2, 10, 0, 0, 0);
        // 3 crank revolutions in 2 s
        Sensors.notify(speed, UUIDList.SPEED_CHAR_UUID, 2, 13, 0, 0, 8);
        assertEquals(List.of("90.0"), AppHarness.sent(corona, "otherRpm"));
    }

    @Test
    public void calibrationAndCrankCommands() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        AppHarness.lua(corona, "calibration", null);
        AppHarness.idle(1700);
        assertArrayEquals(new byte[]{0, 2, 100}, shadowOf(gatt).getLatestWrittenBytes());
        Sensors.notify(gatt, UUIDList.CALIBRATION_GET_CHAR_UUID, 1, 0xA0, 0, 0xFF);
        assertEquals(List.of("01a000ff"), AppHarness.sent(corona, "calibration"));

        AppHarness.lua(corona, "crank", null);
        AppHarness.idle(1700);
        assertArrayEquals(BLEService.CRANK_COMMAND, shadowOf(gatt).getLatestWrittenBytes());
        // read back at 5 s
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "calibration").size() == 2);
        assertEquals("55667788", AppHarness.sent(corona, "calibration").get(1));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, Sensors.characteristic(gatt,
                UUIDList.CRANK_GET_SET_CHAR_UUID).getDescriptor(UUIDList.CCCD).getValue());
    }

    @Test
    public void deviceInfoIsReadOnceThenAnsweredFromTheCache() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        assertEquals(List.of("FW2.3"), AppHarness.sent(corona, "BLE_ver3"));
        assertEquals(List.of("HW1.0"), AppHarness.sent(corona, "BLE_ver4"));
        assertTrue(AppHarness.sent(corona, "BLE_ver1").isEmpty());

        Sensors.characteristic(gatt, UUIDList.DEVICE_NAME_CHAR_UUID).setValue("Renamed");
        AppHarness.lua(corona, "BLE_ver1", null);
        AppHarness.lua(corona, "BLE_ver2", null);
        assertEquals(List.of("PowerPro_1"), AppHarness.sent(corona, "BLE_ver1"));
        assertEquals(List.of("PowerPro"), AppHarness.sent(corona, "BLE_ver2"));
    }

    @Test
    public void trainerErgSimPwmAndSpindown() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        AppHarness.lua(corona, "ERG_SIM", "A80F");
        assertArrayEquals(new byte[]{(byte) 0xA8, 0x0F}, shadowOf(gatt).getLatestWrittenBytes());
        Sensors.notify(gatt, UUIDList.ERGSIM_CHAR_UUID, 0x80, 5, 1);
        assertEquals(List.of("800501"), AppHarness.sent(corona, "ERG_SIM"));

        AppHarness.lua(corona, "PWM", "200");
        assertArrayEquals(new byte[]{(byte) 0xA8, (byte) 200}, shadowOf(gatt).getLatestWrittenBytes());
        AppHarness.lua(corona, "spindown", "0102");
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        Sensors.notify(gatt, UUIDList.PWM_NOTIFY_CHAR_UUID, 0x10, 0x20);
        assertEquals(List.of("1020"), AppHarness.sent(corona, "spindown"));
    }

    @Test
    public void requestQueueIssuesTheNextRequestOnlyAfterTheCallback() {
        BluetoothGatt gatt = connect(POWER, "PowerPro_1", UUIDList.CYCLING_SERVICE_UUID, Sensors.POWER_METER);
        BluetoothGattCharacteristic name = Sensors.characteristic(gatt, UUIDList.DEVICE_NAME_CHAR_UUID);
        // A characteristic with no value makes the device answer the read later.
        name.setValue((byte[]) null);
        AppHarness.service.refreshDeviceInfo();
        AppHarness.lua(corona, "BLE_ver1", null);
        AppHarness.lua(corona, "PWM", "1");
        assertFalse(java.util.Arrays.equals(new byte[]{(byte) 0xA8, 1}, shadowOf(gatt).getLatestWrittenBytes()));

        name.setValue("PowerPro_1");
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, name, BluetoothGatt.GATT_SUCCESS);
        AppHarness.idle(50);
        assertArrayEquals(new byte[]{(byte) 0xA8, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("PowerPro_1"), AppHarness.sent(corona, "BLE_ver1"));

        // a failed read leaves the queue too
        name.setValue((byte[]) null);
        AppHarness.service.refreshDeviceInfo();
        AppHarness.lua(corona, "BLE_ver1", null);
        AppHarness.lua(corona, "PWM", "2");
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, name, BluetoothGatt.GATT_FAILURE);
        AppHarness.idle(50);
        assertArrayEquals(new byte[]{(byte) 0xA8, 2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
