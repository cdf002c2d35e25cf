// Stand-in for the maker's event library (not available): no event bus runs here, so data-provider health events
// are logged.
package com.pelvanix.programs.events;

import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.storage.config.ConfigStore;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIDPInfraEventService {
    private static final Logger logger = LoggerFactory.getLogger(NIDPInfraEventService.class);
    private final int customerId;
    private final String collectorId;

    public NIDPInfraEventService(Integer customerId, String collectorId, ConfigStore configStore) {
        this.customerId = customerId;
        this.collectorId = collectorId;
    }

    public void processHealth(List<DPHealthStatus> dpHealthStatuses) throws Exception {
        if (dpHealthStatuses == null) {
            return;
        }
        for (DPHealthStatus status : dpHealthStatuses) {
            String dpId = status.hasDpId() ? status.getDpId().getDataProviderIdentifier() : null;
            String health = status.hasHealthReport() ? status.getHealthReport().getHealth().name() : "UNKNOWN";
            logger.info("DP health event: cid={}, collector={}, dpId={}, health={}", customerId, collectorId, dpId,
                    health);
        }
    }
}
