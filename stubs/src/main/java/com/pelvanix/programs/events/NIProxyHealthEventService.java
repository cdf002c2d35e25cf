// Stand-in for the maker's event library (not available): no event bus runs here, so proxy service errors are
// logged as events.
package com.pelvanix.programs.events;

import com.pelvanix.servicemgmt.servicehealth.ServiceErrors;
import com.pelvanix.storage.config.ConfigStore;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIProxyHealthEventService {
    private static final Logger logger = LoggerFactory.getLogger(NIProxyHealthEventService.class);
    private final int customerId;
    private final String collectorId;

    public NIProxyHealthEventService(Integer customerId, String collectorId, ConfigStore configStore) {
        this.customerId = customerId;
        this.collectorId = collectorId;
    }

    public void processErrors(List<ServiceErrors.Error> errors) throws Exception {
        if (errors == null || errors.isEmpty()) {
            logger.info("Proxy health event: cid={}, collector={}, no errors", customerId, collectorId);
            return;
        }
        for (ServiceErrors.Error error : errors) {
            logger.warn("Proxy health event: cid={}, collector={}, service={}, code={}, message={}", customerId,
                    collectorId, error.getServiceType(), error.getErrorCode(), error.getMessage());
        }
    }
}
