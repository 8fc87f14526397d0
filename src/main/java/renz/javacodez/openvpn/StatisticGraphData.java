/*
 * Keeps one process-wide traffic counter: relay threads add byte counts, and the UI polls totals
 * and elapsed time for graphs and labels. Every counter method is synchronized on the
 * DataTransferStats instance, so writers and readers on different threads see consistent values.
 * The first count after stop(), or the very first count, marks the start time. stop() zeroes both
 * totals and clears connected, but leaves startTime alone until the next count resets it. The two
 * display helpers only format numbers passed in and touch no state.
 */
package renz.javacodez.openvpn;

import java.util.Locale;

/**
 * Holds the figures of the running connection: the bytes moved each way and how long it runs.
 */
public class StatisticGraphData {

    /**
     * Eager singleton, created at class load; every caller reaches the same DataTransferStats
     * through it.
     */
    private static final StatisticGraphData statisticData = new StatisticGraphData();
    private final DataTransferStats dataTransferStats = new DataTransferStats();

    public static StatisticGraphData getStatisticData() {
        return statisticData;
    }

    public DataTransferStats getDataTransferStats() {
        return dataTransferStats;
    }

    public static class DataTransferStats {

        private long bytesSent, bytesReceived, startTime;
        private boolean connected;

        /** The first bytes after stop() start the clock. */
        private void startIfStopped() {
            // Only the first count after a stop sets startTime, so later counts do not restart the
            // clock.
            if (!connected) {
                connected = true;
                startTime = System.currentTimeMillis();
            }
        }

        public synchronized void addBytesReceived(long bytes) {
            startIfStopped();
            bytesReceived += bytes;
        }

        public synchronized void addBytesSent(long bytes) {
            startIfStopped();
            bytesSent += bytes;
        }

        public synchronized void stop() {
            connected = false;
            bytesSent = 0;
            bytesReceived = 0;
        }

        public synchronized long getBytesSent() {
            return bytesSent;
        }

        public synchronized long getBytesReceived() {
            return bytesReceived;
        }

        public synchronized boolean isConnected() {
            return connected;
        }

        public synchronized long getElapsedTime() {
            // Reads 0 before any bytes and after stop(), because startTime means nothing while
            // connected is false.
            return connected ? System.currentTimeMillis() - startTime : 0;
        }

        /** SI units step by 1000 (kB, MB), binary ones by 1024 (KiB, MiB). */
        public String byteCountToDisplaySize(long bytes, boolean si) {
            // The first six lines of the computation need a non-negative count; values below one
            // unit are printed as plain bytes.
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // exp is the number of whole unit steps. With si, 1,500,000 gives log(1.5e6)/log(1000)
            // ≈ 2.06, so exp is 2, charAt(1) is 'M', and the text is "1.5 MB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }

        public String elapsedTimeToDisplay(long millis) {
            long seconds = millis / 1000;
            // For 3,725,000 ms: 3725 s gives 3725/3600 = 1 h, 3725/60 % 60 = 2 m and 3725 % 60 = 5
            // s, shown as [01h:02m:05s].
            return String.format(Locale.US, "[%02dh:%02dm:%02ds]", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
