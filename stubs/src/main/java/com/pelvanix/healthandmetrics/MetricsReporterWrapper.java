// Stand-in for the maker's metrics library (not available): no metrics back end is reachable here, so the reporter
// writes the registry to the log every REPORT_MINUTES minutes. The secret supplier (used to sign reports) is only
// checked for presence.
package com.pelvanix.healthandmetrics;

import com.codahale.metrics.Slf4jReporter;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetricsReporterWrapper {
    private static final Logger logger = LoggerFactory.getLogger(MetricsReporterWrapper.class);
    private static final long REPORT_MINUTES = 5;
    private static Slf4jReporter reporter;

    private MetricsReporterWrapper() {
    }

    public static synchronized void registerReporters(String serviceName, int customerId,
            Supplier<String> secretSupplier) {
        if (reporter != null) {
            return;
        }
        String secret = secretSupplier == null ? null : secretSupplier.get();
        if (secret == null || secret.isEmpty()) {
            logger.warn("No reporting secret for service {} (cid {}); metrics are logged only", serviceName, customerId);
        }
        reporter = Slf4jReporter.forRegistry(PelvanixMetrics.registry())
                .outputTo(LoggerFactory.getLogger("metrics." + serviceName))
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
        reporter.start(REPORT_MINUTES, TimeUnit.MINUTES);
        logger.info("Metric reporter registered for service {} (cid {})", serviceName, customerId);
    }
}
