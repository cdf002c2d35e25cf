// Stand-in for the maker's common library (not available): metric classification.
package com.pelvanix.common.utils;

import java.util.Set;

public final class MetricCommonUtils {
    private static final Set<String> DISK_METRICS = Set.of("total.disk", "used.disk", "used.disk.percentage",
            "reads.rate", "write.rate", "read.await.time", "write.await.time");

    private MetricCommonUtils() {
    }

    public static boolean isDiskMetricForDD(String metricName) {
        return metricName != null && DISK_METRICS.contains(metricName);
    }
}
