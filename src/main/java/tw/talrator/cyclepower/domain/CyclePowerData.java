/*
 * Parses a cycling power notification, choosing the layout by packet length, and formats a reading
 * as a comma-separated line. A 9-byte packet is NORMAL: flag, power, balance byte, crank
 * revolutions and event time. A 10- or 12-byte packet is TRAINING: flag, power, torque only in the
 * 12-byte form, a 32-bit count and time. Any other length keeps the defaults. For NORMAL readings,
 * toCorona needs the previous reading to derive cadence.
 */
package tw.talrator.cyclepower.domain;

import java.nio.ByteBuffer;

import tw.talrator.cyclepower.Utils;

public class CyclePowerData {
    private Short flag = 0;
    private Short power = 0;
    private Integer balancePower = 0;
    /**
     * -1 marks that no crank count was parsed; toCorona returns an empty string when the previous
     * reading still holds it.
     */
    private Integer crankRevolutions = -1;
    private int timeStamp = 0;
    private Short torque = 0;
    private Long count = 0L;
    private DATA_TYPE dataType = DATA_TYPE.NORMAL;

    public CyclePowerData(byte[] data) {
        // ByteBuffer reads big-endian, so each field is byte-reversed to read the little-endian
        // packet: bytes 2C 01 read as 0x2C01, which reverses to 0x012C, that is 300.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.capacity() == 9) {
            dataType = DATA_TYPE.NORMAL;
            flag = Short.reverseBytes(buffer.getShort());
            power = Short.reverseBytes(buffer.getShort());
            balancePower = buffer.get() & 0xff;
            // Masking with 0xffff keeps the value in the unsigned range 0 to 65535, so a wrapped
            // counter never turns negative.
            crankRevolutions = Short.reverseBytes(buffer.getShort()) & 0xffff;
            timeStamp = Short.reverseBytes(buffer.getShort()) & 0xffff;
        } else if (buffer.capacity() == 10) {
            dataType = DATA_TYPE.TRAINING;
            flag = Short.reverseBytes(buffer.getShort());
            power = Short.reverseBytes(buffer.getShort());
            torque = 0;
            // The long mask keeps the 32-bit count unsigned.
            count = Integer.reverseBytes(buffer.getInt()) & 0xffffffffL;
            timeStamp = Short.reverseBytes(buffer.getShort()) & 0xffff;
        } else if (buffer.capacity() == 12) {
            dataType = DATA_TYPE.TRAINING;
            flag = Short.reverseBytes(buffer.getShort());
            power = Short.reverseBytes(buffer.getShort());
            torque = Short.reverseBytes(buffer.getShort());
            count = Integer.reverseBytes(buffer.getInt()) & 0xffffffffL;
            timeStamp = Short.reverseBytes(buffer.getShort()) & 0xffff;
        }
    }

    public String toCorona() {
        return toCorona(null);
    }

    public String toCorona(CyclePowerData preData) {
//        [功率],[平衡],[踏頻],[時間]
        switch (dataType) {
            case NORMAL:
                // An empty string comes back when there is no usable previous NORMAL reading or
                // when the event time has not changed; the equal-time check also keeps elapsedTime
                // from being zero.
                if (preData == null || preData.getDataType() != DATA_TYPE.NORMAL) return "";
                if (preData.getCrankRevolutions() < 0) return "";
                if (preData.getTimeStamp() == timeStamp) return "";
                // Zero power is reported with cadence 0 and needs no elapsed time.
                if (power == 0) return power + "," + balancePower + "," + 0 + "," + Utils.getTime();
                // Event time counts in 1/1024 s and wraps at 65536: a previous 65000 and a current
                // 500 give (500 + 65536 - 65000) / 1024, about 1.01 s.
                float elapsedTime = timeStamp < preData.getTimeStamp() ? (timeStamp + 65536 - preData.getTimeStamp()) / 1024.0f : (timeStamp - preData.getTimeStamp()) / 1024.0f;
                // Cadence in rpm: 2 revolutions over 1.5 s gives 80. The 16-bit revolution count
                // wraps as the event time does. A result of zero yields an empty string.
                float cadence = ((crankRevolutions - preData.crankRevolutions) & 0xffff) * 60.0f / elapsedTime;
                if (cadence <= 0) return "";
                return power + "," + balancePower + "," + (int) cadence + "," + Utils.getTime();
            case TRAINING:
                // TRAINING ignores preData and puts the packet's own time stamp last instead of
                // Utils.getTime().
                return power + "," + torque + "," + count + "," + timeStamp;
        }
        return "";
    }

    public Short getFlag() {
        return flag;
    }

    public Short getPower() {
        return power;
    }

    public Integer getBalancePower() {
        return balancePower;
    }

    public Integer getCrankRevolutions() {
        return crankRevolutions;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public static enum DATA_TYPE {
        NORMAL, TRAINING
    }

    public DATA_TYPE getDataType() {
        return dataType;
    }

    public void setDataType(DATA_TYPE dataType) {
        this.dataType = dataType;
    }
}
