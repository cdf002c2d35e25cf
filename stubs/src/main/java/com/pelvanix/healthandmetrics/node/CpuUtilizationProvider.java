// Stand-in for the maker's metrics library (not available): CPU utilisation from two /proc/stat samples 1 s apart.
package com.pelvanix.healthandmetrics.node;

import com.pelvanix.common.LinuxCommandExecutor;

public final class CpuUtilizationProvider {
    private static final long TIMEOUT_MILLIS = 10_000;

    public static class CpuUtilization {
        private final Double totalActiveTime;

        public CpuUtilization(Double totalActiveTime) {
            this.totalActiveTime = totalActiveTime;
        }

        /** Fraction (0..1) of CPU time that was not idle during the sample. */
        public Double getTotalActiveTime() {
            return totalActiveTime;
        }
    }

    private CpuUtilizationProvider() {
    }

    public static CpuUtilization getCpuUtilization(LinuxCommandExecutor executor) throws Exception {
        String[] lines = executor.execute("head -1 /proc/stat; sleep 1; head -1 /proc/stat", TIMEOUT_MILLIS)
                .trim().split("\n");
        if (lines.length < 2) {
            return null;
        }
        long[] first = parse(lines[0]);
        long[] second = parse(lines[1]);
        long total = second[0] - first[0];
        long idle = second[1] - first[1];
        return total <= 0 ? null : new CpuUtilization((double) (total - idle) / total);
    }

    /** {total, idle + iowait} of a "cpu ..." line. */
    private static long[] parse(String line) {
        String[] f = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) {
            total += Long.parseLong(f[i]);
        }
        long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
        return new long[] {total, idle};
    }
}
