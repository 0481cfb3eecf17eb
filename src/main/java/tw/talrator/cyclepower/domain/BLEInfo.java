/*
 * Pairs a device type with its GATT connection, both replaceable through setters, and maps each
 * type to a one-letter code.
 */
package tw.talrator.cyclepower.domain;

import android.bluetooth.BluetoothGatt;

public class BLEInfo {
    private BLE_TYPE type;
    private BluetoothGatt gatt;

    public BLEInfo(BLE_TYPE type, BluetoothGatt gatt) {
        this.type = type;
        this.gatt = gatt;
    }

    public static enum BLE_TYPE {
        CYCLE, HEAR_RATE, SPEED_CADENCE
    }

    public BLE_TYPE getType() {
        return type;
    }

    public void setType(BLE_TYPE type) {
        this.type = type;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Returns "b", "h" or "c" for the three types, and an empty string for null.
     */
    public static String convertInfoStr(BLE_TYPE type) {
        if (type == null) return "";
        switch (type) {
            case CYCLE:
                return "b";
            case HEAR_RATE:
                return "h";
            case SPEED_CADENCE:
                return "c";
            default:
                return "";
        }
    }
}
