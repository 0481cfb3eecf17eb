/*
 * Holds the service and characteristic UUIDs the app looks up. BleComponent builds its scan
 * filters from the cycling, heart rate and speed service entries and uses the same entries to type
 * devices.
 */
package tw.talrator.cyclepower.domain;

import java.util.UUID;

public class UUIDList {
    /**
     * Entries ending in -0000-1000-8000-00805f9b34fb are 16-bit Bluetooth short UUIDs expanded on
     * the Bluetooth base UUID, with the short value in the first group.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // client characteristic configuration
    public final static UUID CYCLING_SERVICE_UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public final static UUID CYCLING_CHAR_UUID = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    /**
     * The PWM service and its two characteristics use consecutive short values on the same base.
     */
    public static final UUID PWM_SERVICE_UUID = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    public static final UUID PWM_NOTIFY_CHAR_UUID = UUID.fromString("00002221-0000-1000-8000-00805f9b34fb");
    public static final UUID PWM_CHAR_UUID = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * This entry uses the same base UUID as BATTERY_CHAR_UUID but a different short value, so the
     * two never compare equal.
     */
    public static final UUID RIGHT_BATTERY_CHAR_UUID = UUID.fromString("0000ccdd-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID GENERIC_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString accepts upper-case hex, so this equals the same UUID written in lower case,
     * and equals() matches it either way.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_CHAR_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_TYPE_CHAR_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_VER_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VER_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * The calibration, crank and power pie groups are full 128-bit UUIDs; within each group, the
     * service and its characteristics differ only in the first eight hex digits.
     */
    public static final UUID CALIBRATION_SERVICE_UUID = UUID.fromString("5b306031-46c0-4d81-83e1-69afec329fcb");
    public static final UUID CALIBRATION_SET_CHAR_UUID = UUID.fromString("5b306032-46c0-4d81-83e1-69afec329fcb");
    public static final UUID CALIBRATION_GET_CHAR_UUID = UUID.fromString("5b306033-46c0-4d81-83e1-69afec329fcb");

    public static final UUID CRANK_SERVICE_UUID = UUID.fromString("6e500005-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CRANK_GET_SET_CHAR_UUID = UUID.fromString("6e500001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID POWER_PIE_SERVICE_UUID = UUID.fromString("1d630050-c469-4e42-befc-0d5427906481");
    public static final UUID POWER_PIE_CHAR_UUID = UUID.fromString("1d630010-c469-4e42-befc-0d5427906481");
    /**
     * BleComponent scans for this service and types a device advertising it as SPEED_CADENCE.
     */
    public final static UUID SPEED_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public final static UUID SPEED_CHAR_UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    public final static UUID ERGSIM_SERVICE_UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
    public final static UUID ERGSIM_CHAR_UUID = UUID.fromString("00002ad9-0000-1000-8000-00805f9b34fb");

}
