// Stand-in for the maker's metrics library (not available): Dropwizard metrics in one process registry. Tags are
// folded into the metric name as "name{k=v,...}"; the reporter set is recorded in the name's registry only.
package com.pelvanix.healthandmetrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.pelvanix.common.HealthAndMetricReporterType;
import java.util.EnumSet;

public final class PelvanixMetrics {
    public static final EnumSet<HealthAndMetricReporterType> DD_REPORTER = EnumSet.of(HealthAndMetricReporterType.DD);
    public static final EnumSet<HealthAndMetricReporterType> VRNI_REPORTER =
            EnumSet.of(HealthAndMetricReporterType.VRNI);
    public static final EnumSet<HealthAndMetricReporterType> DD_AND_VRNI_REPORTERS =
            EnumSet.of(HealthAndMetricReporterType.DD, HealthAndMetricReporterType.VRNI);
    private static final String PREFIX = "pelvanix";
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    public enum CustomMetricRefTag {
        REFTAG_IID,
        REFTAG_OT
    }

    private PelvanixMetrics() {
    }

    public static MetricRegistry registry() {
        return REGISTRY;
    }

    public static String createMetricName(Class<?> cls, String name) {
        return MetricRegistry.name(PREFIX, cls.getSimpleName(), name);
    }

    public static String createMetricName(String name) {
        return MetricRegistry.name(PREFIX, name);
    }

    public static Timer timer(String name, EnumSet<HealthAndMetricReporterType> reporters) {
        return REGISTRY.timer(name);
    }

    public static Histogram histogram(String name, EnumSet<HealthAndMetricReporterType> reporters,
            String... tagKeyValues) {
        return REGISTRY.histogram(taggedName(name, tagKeyValues));
    }

    private static String taggedName(String name, String... tagKeyValues) {
        if (tagKeyValues == null || tagKeyValues.length == 0) {
            return name;
        }
        if (tagKeyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Tags must come as key/value pairs: " + name);
        }
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < tagKeyValues.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(tagKeyValues[i]).append('=').append(tagKeyValues[i + 1]);
        }
        return sb.append('}').toString();
    }
}
