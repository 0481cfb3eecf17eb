/*
 * Unpacks a packet of 11 bytes or more into two six-value arrays, left and right, and prints all
 * twelve values; a shorter packet leaves the arrays null and prints an empty string. Bytes 0–3 and
 * 7–10 go straight into slots 2–5 of each side, and bytes 4–6 hold four 6-bit values for slots 0
 * and 1.
 */
package tw.talrator.cyclepower.domain;

import java.nio.ByteBuffer;

public class PowerPieData {
    private byte[] lData;
    private byte[] rData;
    private CyclePowerData.DATA_TYPE dataType = CyclePowerData.DATA_TYPE.NORMAL;
    public PowerPieData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.capacity() >= 11) {
            dataType = CyclePowerData.DATA_TYPE.NORMAL;
            lData = new byte[6];
            rData = new byte[6];
            int unsignedH = 0;
            int unsignedM = 0;
            int unsignedL = 0;
            lData[2] = buffer.get();
            lData[3] = buffer.get();
            lData[4] = buffer.get();
            lData[5] = buffer.get();
            unsignedH = buffer.get() & 0xff;
            unsignedM = buffer.get() & 0xff;
            unsignedL = buffer.get() & 0xff;
            rData[2] = buffer.get();
            rData[3] = buffer.get();
            rData[4] = buffer.get();
            rData[5] = buffer.get();
            // The 24 bits H, M and L split into four 6-bit fields: bytes FF 00 3F give 63, 48, 0
            // and 63.
            lData[0] = (byte) (unsignedH >> 2);
            lData[1] = (byte) (((unsignedH & 0x03) << 4) + (unsignedM >> 4));
            rData[0] = (byte) (((unsignedM & 0x0F) << 2) + (unsignedL >> 6));
            rData[1] = (byte) (unsignedL & 0x3F);
        }
    }

    /**
     * Slots 2–5 print as signed bytes, so raw bytes above 127 appear negative. The print order is
     * left 2–5, left 0–1, right 0–1, right 2–5.
     */
    public String toPowerPieData(){
        if (lData == null || rData == null) return "";
        return lData[2]+","+lData[3]+","+lData[4]+","+lData[5]+","
                +lData[0]+","+lData[1]+","+rData[0]+","+rData[1]+","
                +rData[2]+","+rData[3]+","+rData[4]+","+rData[5];
    }
}
