// Stand-in for the maker's service-management library (not available): support requests kept as JSON in the
// key-value store, per customer and type, trimmed to the type's policy maximum.
package com.pelvanix.servicemgmt.supportrequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportRequestStore {
    private static final Logger logger = LoggerFactory.getLogger(SupportRequestStore.class);
    private static final int DEFAULT_MAX_REQUESTS = 5;
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static SupportRequestStore instance;

    private final ConfigStore.KeyValueStore keyValueStore;

    private SupportRequestStore(ConfigStore.KeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public static synchronized SupportRequestStore instance(ConfigStore.KeyValueStore keyValueStore) {
        if (instance == null) {
            instance = new SupportRequestStore(keyValueStore);
        }
        return instance;
    }

    /**
     * The maximum is read from the system entry "SupportRequestPolicy:<type>", else the default.
     */
    public Policy getPolicy(SupportRequests.Type type) {
        try {
            String value = keyValueStore.get(0, "SupportRequestPolicy:" + type.name()).get();
            if (value != null && !value.trim().isEmpty()) {
                return new Policy(Integer.parseInt(value.trim()));
            }
        } catch (Exception e) {
            logger.warn("Failed to read the support request policy for {}, using the default", type, e);
        }
        return new Policy(DEFAULT_MAX_REQUESTS);
    }

    public List<Request> getRequests(int customerId, SupportRequests.Type type) throws Exception {
        String json = keyValueStore.get(customerId, requestsKey(type)).get();
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        return MAPPER.readValue(json, new TypeReference<List<Request>>() {});
    }

    public synchronized void updateRequestStatus(int customerId, SupportRequests.Type type, String nodeId,
            String requestId, Request.Status status, String message, byte[] payload) throws Exception {
        List<Request> requests = getRequests(customerId, type);
        Request request = null;
        for (Request r : requests) {
            if (nodeId.equalsIgnoreCase(r.getNodeId()) && requestId.equalsIgnoreCase(r.getRequestId())) {
                request = r;
                break;
            }
        }
        if (request == null) {
            request = new Request();
            request.setNodeId(nodeId);
            request.setRequestId(requestId);
            requests.add(request);
        }
        request.setStatus(status);
        request.setMessage(message);
        request.setPayload(payload);
        request.setTimestamp(System.currentTimeMillis());

        int max = getPolicy(type).getMaxRequests();
        requests.sort(Comparator.comparingLong(Request::getTimestamp));
        while (max > 0 && requests.size() > max) {
            Request dropped = requests.remove(0);
            logger.info("Dropping support request {} of node {}: more than {} kept", dropped.getRequestId(),
                    dropped.getNodeId(), max);
        }
        keyValueStore.set(customerId, requestsKey(type), MAPPER.writeValueAsString(requests), Long.MAX_VALUE).get();
    }

    private static String requestsKey(SupportRequests.Type type) {
        return "SupportRequests:" + type.name();
    }

    public static class Policy {
        private final int maxRequests;

        Policy(int maxRequests) {
            this.maxRequests = maxRequests;
        }

        public Integer getMaxRequests() {
            return maxRequests;
        }
    }
}
