/*
 * Checks the size and time text that DataTransferStats produces, and that its counters start, run
 * and reset. JUnit gives each test a fresh instance.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatisticGraphDataTest {

    private final StatisticGraphData.DataTransferStats stats = new StatisticGraphData.DataTransferStats();

    @Test
    public void displaysSizesAndTimes() {
        assertEquals("0 B", stats.byteCountToDisplaySize(0, false));
        assertEquals("1023 B", stats.byteCountToDisplaySize(1023, false));
        assertEquals("1.0 KiB", stats.byteCountToDisplaySize(1024, false));
        assertEquals("1.0 kB", stats.byteCountToDisplaySize(1000, true));
        // 5767168 is 5.5 × 1024 × 1024, so with si false it reads 5.5 MiB. With si true the step
        // is 1000 and the unit is kB, as in the 1000-byte case.
        assertEquals("5.5 MiB", stats.byteCountToDisplaySize(5767168, false));
        assertEquals("[00h:00m:00s]", stats.elapsedTimeToDisplay(999));
        assertEquals("[01h:02m:03s]", stats.elapsedTimeToDisplay(3723000));
        // Hours do not wrap at a day: 97259000 ms is 97259 s, which is 27 h and 59 s.
        assertEquals("[27h:00m:59s]", stats.elapsedTimeToDisplay(97259000));
    }

    @Test
    public void firstBytesStartTheClockAndStopResets() {
        assertFalse(stats.isConnected());
        stats.addBytesReceived(10);
        stats.addBytesSent(5);
        assertTrue(stats.isConnected());
        assertEquals(10, stats.getBytesReceived());
        assertEquals(5, stats.getBytesSent());
        stats.stop();
        assertFalse(stats.isConnected());
        assertEquals(0, stats.getElapsedTime());
        assertEquals(0, stats.getBytesSent() + stats.getBytesReceived());
    }
}
