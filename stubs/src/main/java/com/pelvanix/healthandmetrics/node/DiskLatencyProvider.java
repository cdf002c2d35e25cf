// Stand-in for the maker's metrics library (not available): disk I/O rates and average waits (ms) of the whole
// disks from two /proc/diskstats samples 1 s apart.
package com.pelvanix.healthandmetrics.node;

import com.pelvanix.common.LinuxCommandExecutor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class DiskLatencyProvider {
    private static final long TIMEOUT_MILLIS = 10_000;
    private static final String SEPARATOR = "---";

    public static class DiskLatencyStats {
        public double readsPerSec;
        public double writesPerSec;
        public double readAwait;
        public double writeAwait;
    }

    private DiskLatencyProvider() {
    }

    public static DiskLatencyStats getDiskLatencyStats(LinuxCommandExecutor executor) throws Exception {
        String output = executor.execute("ls /sys/block; echo " + SEPARATOR + "; cat /proc/diskstats; sleep 1; echo "
                + SEPARATOR + "; cat /proc/diskstats", TIMEOUT_MILLIS);
        String[] parts = output.split(SEPARATOR);
        if (parts.length < 3) {
            return null;
        }
        Set<String> disks = new HashSet<>(Arrays.asList(parts[0].trim().split("\\s+")));
        disks.removeIf(d -> d.startsWith("loop") || d.startsWith("ram"));
        long[] first = sum(parts[1], disks);
        long[] second = sum(parts[2], disks);
        long reads = second[0] - first[0];
        long readMillis = second[1] - first[1];
        long writes = second[2] - first[2];
        long writeMillis = second[3] - first[3];
        DiskLatencyStats stats = new DiskLatencyStats();
        stats.readsPerSec = reads;
        stats.writesPerSec = writes;
        stats.readAwait = reads > 0 ? (double) readMillis / reads : 0;
        stats.writeAwait = writes > 0 ? (double) writeMillis / writes : 0;
        return stats;
    }

    /** {reads completed, ms reading, writes completed, ms writing} summed over the given disks. */
    private static long[] sum(String diskstats, Set<String> disks) {
        long[] totals = new long[4];
        for (String line : diskstats.trim().split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 11 || !disks.contains(f[2])) {
                continue;
            }
            totals[0] += Long.parseLong(f[3]);
            totals[1] += Long.parseLong(f[6]);
            totals[2] += Long.parseLong(f[7]);
            totals[3] += Long.parseLong(f[10]);
        }
        return totals;
    }
}
