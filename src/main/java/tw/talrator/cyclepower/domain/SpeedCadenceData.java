/*
 * Parses a speed and cadence notification, keeping only the crank revolution count and event time,
 * and derives cadence against an earlier reading. Bit 0 of the flag byte announces 6 bytes of
 * wheel data, which are skipped. Bit 1 announces 4 bytes of crank data.
 */
package tw.talrator.cyclepower.domain;

import java.nio.ByteBuffer;

public class SpeedCadenceData {
    private byte flag;
    private int count;
    private int timeStamp;

    public SpeedCadenceData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.capacity() >= 1) {
            flag = buffer.get();
            boolean wheelPresent = (flag & 0x01) != 0;
            boolean crankPresent = (flag & 0x02) != 0;
            int minLen = 1;
            if (wheelPresent) minLen += 6;
            if (crankPresent) minLen += 4;
            // A packet shorter than its flags require keeps the flag but leaves count and
            // timeStamp at 0.
            if (buffer.capacity() < minLen) return;
            if (wheelPresent) {
                // skip wheel revolutions and wheel event time
                buffer.getInt();
                buffer.getShort();
            }
            if (crankPresent) {
                count = Short.reverseBytes(buffer.getShort()) & 0xffff;
                timeStamp = Short.reverseBytes(buffer.getShort()) & 0xffff;
            }
        }
    }

    /**
     * preData is dereferenced directly, so it must not be null. Counts 10 to 12 over times 1024 to
     * 2560 give 2 * 60 / 1.5, returned as "80.0". Unlike CyclePowerData, a zero cadence is not
     * filtered out.
     */
    public String toCorona(SpeedCadenceData preData) {
        if (preData.getTimeStamp() == timeStamp) return "";
        float elapsedTime = timeStamp < preData.getTimeStamp() ? (timeStamp + 65536 - preData.getTimeStamp()) / 1024.0f : (timeStamp - preData.getTimeStamp()) / 1024.0f;
        // The 16-bit revolution count wraps as the event time does.
        float cadence = ((count - preData.count) & 0xffff) * 60.0f / elapsedTime;
        return "" + cadence;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}
