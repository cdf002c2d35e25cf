// Stand-in for the maker's event library (not available): no event bus runs here, so events are logged.
package com.pelvanix.programs.events;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.config.ConfigStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NIInfraEventUtils {
    private static final Logger logger = LoggerFactory.getLogger(NIInfraEventUtils.class);

    private NIInfraEventUtils() {
    }

    public static void setInfraEvent(int customerId, ServiceErrorCode errorCode, String message, String resolution,
            String entityId, ObjectType objectType, ConfigStore configStore, ServiceType serviceType) throws Exception {
        logger.warn("Infra event SET: cid={}, code={}, objectType={}, entity={}, service={}, message={}, resolution={}",
                customerId, errorCode, objectType, entityId, serviceType, message, resolution);
    }

    public static void clearInfraEvent(int customerId, ServiceErrorCode errorCode, String entityId,
            ObjectType objectType, ConfigStore configStore) throws Exception {
        logger.info("Infra event CLEAR: cid={}, code={}, objectType={}, entity={}", customerId, errorCode, objectType,
                entityId);
    }
}
