// Stand-in for the maker's service-management library (not available): in-memory registry of the service health
// errors set per service, customer and node, and of the errors nodes report.
package com.pelvanix.servicemgmt.servicehealth;

import com.google.protobuf.ByteString;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHealthRegistry {
    private static final Logger logger = LoggerFactory.getLogger(ServiceHealthRegistry.class);
    private static final String I18N_PREFIX = "com.pelvanix.servicemgmt.servicehealth.";

    private static ServiceHealthRegistry instance;

    private final Map<ServiceType, ServiceErrorTypes> types;
    private final Map<String, ServiceErrors.Error> errors = new LinkedHashMap<>();

    private ServiceHealthRegistry(Map<ServiceType, ServiceErrorTypes> types) {
        this.types = new EnumMap<>(types);
    }

    public static synchronized ServiceHealthRegistry instance(ConfigStore configStore,
            Map<ServiceType, ServiceErrorTypes> types) {
        if (instance == null) {
            instance = new ServiceHealthRegistry(types);
        }
        return instance;
    }

    public static Map<ServiceType, ServiceErrorTypes> getDefaultTypes() {
        Map<ServiceType, ServiceErrorTypes> defaults = new EnumMap<>(ServiceType.class);
        defaults.put(ServiceType.GRID, new ServiceErrorTypes().add(ServiceErrorCode.FLOW_PROCESSING_STOPPED,
                I18N_PREFIX + "flowProcessingStopped.description", I18N_PREFIX + "flowProcessingStopped.resolution"));
        defaults.put(ServiceType.SYSTEM, new ServiceErrorTypes().add(ServiceErrorCode.NODE_NOT_ACTIVE,
                I18N_PREFIX + "nodeNotActive.description", I18N_PREFIX + "nodeNotActive.resolution"));
        return defaults;
    }

    public ServiceErrorTypes.ErrorType getErrorType(ServiceType serviceType, ServiceErrorCode code) throws Exception {
        ServiceErrorTypes serviceTypes = types.get(serviceType);
        ServiceErrorTypes.ErrorType errorType = serviceTypes == null ? null : serviceTypes.get(code);
        if (errorType == null) {
            throw new IllegalArgumentException("No error type " + code + " registered for " + serviceType);
        }
        return errorType;
    }

    public synchronized void set(ServiceType serviceType, String messageKey, ServiceErrorCode code, Integer customerId,
            String nodeId, String message, byte[] resolution) throws Exception {
        ServiceErrors.Error.Builder error = ServiceErrors.Error.newBuilder()
                .setServiceType(serviceType.name())
                .setMessageKey(messageKey)
                .setErrorCode(code.name());
        if (customerId != null) {
            error.setCustomerId(customerId);
        }
        if (nodeId != null) {
            error.setNodeId(nodeId);
        }
        if (message != null) {
            error.setMessage(message);
        }
        if (resolution != null) {
            error.setResolution(ByteString.copyFrom(resolution));
        }
        ServiceErrors.Error built = error.build();
        if (errors.put(key(built), built) == null) {
            logger.info("Service error set: {} {} {} customer={} node={}", serviceType, code, messageKey, customerId,
                    nodeId);
        }
    }

    public synchronized void clear(ServiceType serviceType, String messageKey, ServiceErrorCode code,
            Integer customerId, String nodeId) throws Exception {
        String key = key(serviceType.name(), messageKey, code.name(), customerId, nodeId);
        if (errors.remove(key) != null) {
            logger.info("Service error cleared: {} {} {} customer={} node={}", serviceType, code, messageKey,
                    customerId, nodeId);
        }
    }

    /**
     * The reported errors replace the ones held for each node they name; errors without a node are added.
     */
    public synchronized void merge(int customerId, ServiceErrors serviceErrors) throws Exception {
        List<ServiceErrors.Error> reported = new ArrayList<>();
        for (ServiceErrors.Error error : serviceErrors.getErrorList()) {
            reported.add(error.hasCustomerId() ? error : error.toBuilder().setCustomerId(customerId).build());
        }
        for (ServiceErrors.Error error : reported) {
            if (error.hasNodeId()) {
                removeNodeErrors(error.getCustomerId(), error.getNodeId());
            }
        }
        for (ServiceErrors.Error error : reported) {
            errors.put(key(error), error);
        }
    }

    public synchronized void clearNodeErrors(int customerId, String nodeId) throws Exception {
        removeNodeErrors(customerId, nodeId);
    }

    private void removeNodeErrors(int customerId, String nodeId) {
        errors.values().removeIf(e -> Objects.equals(e.getNodeId(), nodeId)
                && (!e.hasCustomerId() || e.getCustomerId() == customerId));
    }

    private static String key(ServiceErrors.Error error) {
        return key(error.getServiceType(), error.getMessageKey(), error.getErrorCode(),
                error.hasCustomerId() ? error.getCustomerId() : null, error.hasNodeId() ? error.getNodeId() : null);
    }

    private static String key(String serviceType, String messageKey, String code, Integer customerId, String nodeId) {
        return serviceType + "|" + messageKey + "|" + code + "|" + customerId + "|" + nodeId;
    }
}
