/*
 * Checks how raw sensor packets decode into the text sent to Corona. Power samples are compared
 * with a previous sample to give power, balance and crank cadence, and speed/cadence packets
 * compare crank counts and event times. Power-pie packets unpack to a comma-separated list. Each
 * case is built from plain ints through a byte helper, so the edge cases (counter wrap-around,
 * equal times, missing or short packets) read directly from the numbers.
 */
package tw.talrator.cyclepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.PowerPieData;
import tw.talrator.cyclepower.domain.SpeedCadenceData;

/**
 * The sensor packet decoding that the power, cadence and pie jobs rest on.
 */
public class DecodingTest {
    /**
     * Keeps only the low 8 bits of each int, so -4 becomes the byte 0xFC and 0xFF becomes the
     * signed byte -1; tests can write unsigned and negative values side by side.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** NORMAL sample: power, balance, crank revolutions, event time (1/1024 s). */
    private static CyclePowerData power(int watts, int revolutions, int time) {
        // Two leading zero bytes, then power, balance and crank revolutions, then event time, each
        // multi-byte value little-endian. For example, time 65000 gives the bytes 0xE8, 0xFD.
        // Balance is fixed at 50, so every expected string has 50 second.
        return new CyclePowerData(bytes(0, 0, watts, watts >> 8, 50, revolutions, revolutions >> 8, time, time >> 8));
    }

    /**
     * Cadence here is 2 × 60 × 1024 / 1036 ≈ 118.6. The expected 118, not 119, shows the fraction
     * is dropped rather than rounded.
     */
    @Test
    public void powerCadenceHandlesWrapAroundEqualTimesAndShortPackets() {
        // 65000 -> 500 wraps: 1036 ticks, 2 revolutions -> 118 rpm
        assertTrue(power(250, 12, 500).toCorona(power(240, 10, 65000)).startsWith("250,50,118,"));
        // Equal event times leave no elapsed time to divide by, so nothing is reported.
        assertEquals("", power(250, 12, 500).toCorona(power(240, 10, 500)));
        assertEquals("", power(250, 12, 500).toCorona(null));
        // With the crank count unchanged, a non-zero power gives no output, while zero power (next
        // line) gives cadence 0. A stopped crank is reported only when power is zero too.
        assertEquals("", power(250, 10, 1524).toCorona(power(240, 10, 500)));
        assertTrue(power(0, 10, 1524).toCorona(power(240, 10, 500)).startsWith("0,50,0,"));
        // a short packet decodes to nothing and cannot serve as the previous sample
        CyclePowerData shortPacket = new CyclePowerData(bytes(0, 0, 100));
        // A short packet still reports the NORMAL type; only its values are missing.
        assertEquals(CyclePowerData.DATA_TYPE.NORMAL, shortPacket.getDataType());
        assertEquals("", power(250, 12, 500).toCorona(shortPacket));
    }

    @Test
    public void speedCadenceSkipsWheelDataAndHandlesWrapAroundAndShortPackets() {
        // The crank count is little-endian in bytes 7–8 (10, then 13) and the event time in bytes
        // 9–10 (0xFC18 = 64536, then 0x0418 = 1048). The bytes before them differ between the two
        // packets without changing the cadence: 3 × 60 × 1024 / 2048 = 90.
        SpeedCadenceData previous = new SpeedCadenceData(bytes(3, 1, 0, 0, 0, 0, 0, 10, 0, 0x18, 0xFC));
        SpeedCadenceData current = new SpeedCadenceData(bytes(3, 2, 0, 0, 0, 0, 4, 13, 0, 0x18, 0x04));
        assertEquals(10, previous.getCount());
        // 0xFC18 -> 0x0418 wraps: 2048 ticks, 3 revolutions -> 90 rpm
        assertEquals("90.0", current.toCorona(previous));
        // The same packet as its own previous sample has zero elapsed time and gives an empty
        // string.
        assertEquals("", previous.toCorona(previous));
        // Three bytes do not reach the count or time fields, so both read as 0.
        SpeedCadenceData shortPacket = new SpeedCadenceData(bytes(2, 10, 0));
        assertEquals(0, shortPacket.getCount());
        assertEquals(0, shortPacket.getTimeStamp());
    }

    @Test
    public void powerPieUnpacksSixBitValuesAndNeedsElevenBytes() {
        // Bytes 4–6 (0xFF, 0x00, 0x3F) are read as 24 bits, most significant first, and cut into
        // four 6-bit values: 111111, 110000, 000000, 111111, giving 63, 48, 0, 63. The four bytes
        // on each side pass through as signed values (-4, -8), and the twelfth byte (99) is not
        // output.
        assertEquals("1,2,3,-4,63,48,0,63,5,6,7,-8",
                new PowerPieData(bytes(1, 2, 3, -4, 0xFF, 0x00, 0x3F, 5, 6, 7, -8, 99)).toPowerPieData());
        // Anything shorter than eleven bytes unpacks to an empty string.
        assertEquals("", new PowerPieData(bytes(1, 2, 3)).toPowerPieData());
    }
}
