/*
 * Plays Bluetooth peripherals for the tests through Robolectric's shadows. It builds named devices
 * and scan results with an optional 16-bit service UUID, and delivers them to the app's running LE
 * scans. It answers the app's GATT connections with a given service table, starting values and
 * later notifications. Tests typically advertise, then accept a connection (wait for it, then
 * serve it), then notify values. VALUES is the shared table of starting values for every served
 * device.
 */
package tw.talrator.cyclepower;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

import tw.talrator.cyclepower.domain.UUIDList;

/**
 * Bluetooth sensors for the tests, played through Robolectric's Bluetooth shadows.
 */
public final class Sensors {
    /** Cycling power meter services with their characteristics. */
    public static final UUID[][] POWER_METER = {
            {UUIDList.CYCLING_SERVICE_UUID, UUIDList.CYCLING_CHAR_UUID},
            {UUIDList.POWER_PIE_SERVICE_UUID, UUIDList.POWER_PIE_CHAR_UUID},
            {UUIDList.BATTERY_SERVICE_UUID, UUIDList.BATTERY_CHAR_UUID, UUIDList.RIGHT_BATTERY_CHAR_UUID},
            {UUIDList.PWM_SERVICE_UUID, UUIDList.PWM_NOTIFY_CHAR_UUID, UUIDList.PWM_CHAR_UUID},
            {UUIDList.ERGSIM_SERVICE_UUID, UUIDList.ERGSIM_CHAR_UUID},
            {UUIDList.GENERIC_SERVICE_UUID, UUIDList.DEVICE_NAME_CHAR_UUID},
            {UUIDList.DEVICE_INFO_SERVICE_UUID, UUIDList.DEVICE_TYPE_CHAR_UUID,
                    UUIDList.HARDWARE_VER_CHAR_UUID, UUIDList.FIRMWARE_VER_CHAR_UUID},
            {UUIDList.CALIBRATION_SERVICE_UUID, UUIDList.CALIBRATION_SET_CHAR_UUID, UUIDList.CALIBRATION_GET_CHAR_UUID},
            {UUIDList.CRANK_SERVICE_UUID, UUIDList.CRANK_GET_SET_CHAR_UUID},
    };
    /**
     * In each row the first UUID is the service and the rest are its characteristics.
     */
    public static final UUID[][] HEART_RATE = {{UUIDList.HEART_RATE_SERVICE_UUID, UUIDList.HEART_RATE_CHAR_UUID}};
    public static final UUID[][] SPEED = {{UUIDList.SPEED_SERVICE_UUID, UUIDList.SPEED_CHAR_UUID}};

    /** What the device's characteristics hold when it connects; the others hold a zero byte. */
    private static final Map<UUID, byte[]> VALUES = new HashMap<>();

    static {
        VALUES.put(UUIDList.DEVICE_NAME_CHAR_UUID, "PowerPro_1".getBytes());
        VALUES.put(UUIDList.DEVICE_TYPE_CHAR_UUID, "PowerPro".getBytes());
        VALUES.put(UUIDList.HARDWARE_VER_CHAR_UUID, "HW1.0".getBytes());
        VALUES.put(UUIDList.FIRMWARE_VER_CHAR_UUID, "FW2.3".getBytes());
        VALUES.put(UUIDList.BATTERY_CHAR_UUID, new byte[]{85});
        // The right battery characteristic starts with six bytes, not one.
        VALUES.put(UUIDList.RIGHT_BATTERY_CHAR_UUID, new byte[]{80, 1, 2, 3, 4, 5});
    }

    /**
     * A private constructor, since only static helpers are offered.
     */
    private Sensors() {
    }

    public static BluetoothAdapter adapter() {
        // Reads the adapter from the Robolectric application's Bluetooth service, so the app and
        // the tests use the same adapter.
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // The shadow sets the name that the app reads from scan results.
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement that lists one 16-bit service UUID, or none when service is null. */
    public static ScanResult advert(BluetoothDevice device, int rssi, UUID service) {
        // The record is one advertising-data entry: length 2, type 0x01 (flags), value 0x06.
        byte[] record = new byte[]{0x02, 0x01, 0x06};
        if (service != null) {
            // The top 32 bits of a UUID built on the Bluetooth base UUID hold the 16-bit id. It is
            // written low byte first after a length-3, type-0x03 header, so an id of 0x180D
            // becomes the bytes 0x0D, 0x18.
            int shortId = (int) (service.getMostSignificantBits() >>> 32);
            record = new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) shortId, (byte) (shortId >> 8)};
        }
        // The scan result has a timestamp of 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** Delivers the results to the running scans, spaced as a real scan spaces them. */
    public static void advertise(ScanResult... results) {
        for (ScanResult result : results) {
            report(result);
            // Waits 200 ms after each result, so screens that group or refresh results see them
            // one at a time.
            AppHarness.idle(200);
        }
    }

    /** Delivers the result to the running scans at once. */
    public static void report(ScanResult result) {
        // Every scan callback the app has registered gets the result, reported as an all-matches
        // callback.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Waits for a new GATT connection of the app to the device (it had that many before), then
     * serves it.
     */
    public static BluetoothGatt accept(BluetoothDevice device, int before, UUID[][] services, UUID... readOnly) {
        BluetoothGatt gatt = awaitGatt(device, before);
        serve(gatt, services, readOnly);
        // Gives the app time to discover the services and set up notifications before the test
        // goes on.
        AppHarness.idle(300);
        return gatt;
    }

    /** Waits for the app's new GATT connection to the device (it had that many before). */
    public static BluetoothGatt awaitGatt(BluetoothDevice device, int before) {
        // Counting connections from before tells a fresh connection or reconnection apart from an
        // older GATT object.
        AppHarness.idleUntil(() -> shadowOf(device).getBluetoothGatts().size() > before);
        AppHarness.idle(50);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest connection is the last one the shadow recorded.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Plays the device: it connects and offers the services, each characteristic readable,
     * writable and notifying, but those listed as read-only, which can only be read.
     */
    public static void serve(BluetoothGatt gatt, UUID[][] services, UUID... readOnly) {
        // List.of throws on a null element, so readOnly must not contain null.
        List<UUID> readOnlyIds = List.of(readOnly);
        for (UUID[] ids : services) {
            BluetoothGattService service = new BluetoothGattService(ids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < ids.length; i++) {
                // Read-only characteristics get only the read property and no descriptor.
                boolean notifying = !readOnlyIds.contains(ids[i]);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(ids[i],
                        notifying ? BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // Characteristics without a starting value get a new one-byte array holding 0.
                characteristic.setValue(VALUES.getOrDefault(ids[i], new byte[]{0}));
                if (notifying) {
                    // The client configuration descriptor lets the app switch notifications on.
                    characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDList.CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(characteristic);
            }
            // Every service is added before the connection is reported, so discovery finds the
            // full table.
            shadowOf(gatt).addDiscoverableService(service);
        }
        // The connection is reported last, once every service is in place.
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID id) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(id) != null) {
                return service.getCharacteristic(id);
            }
        }
        // An unknown characteristic fails the test at once.
        throw new AssertionError("no characteristic " + id);
    }

    /** The device notifies a new value of the characteristic. */
    public static void notify(BluetoothGatt gatt, UUID id, int... bytes) {
        BluetoothGattCharacteristic characteristic = characteristic(gatt, id);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is cut to its low byte, as in the test packets.
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        // Calls the app's own GATT callback directly, as a device notification would, then lets
        // the app handle it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        AppHarness.idle(50);
    }
}
