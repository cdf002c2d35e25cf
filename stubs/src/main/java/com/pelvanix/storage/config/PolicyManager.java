// Stand-in for the maker's storage library (not available): policy values per customer, namespace and property, kept in the key-value store.
package com.pelvanix.storage.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyManager implements IPolicyManager {

    private static final Logger logger = LoggerFactory.getLogger(PolicyManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // One entry per customer: a JSON object {"<namespace>/<property>": "<value>"}.
    private static final String POLICY_KEY = "PolicyValues";

    private final ConfigStore.KeyValueStore keyValueStore;

    private PolicyManager(ConfigStore configStore) {
        this.keyValueStore = configStore.getKeyValStore();
    }

    public static PolicyManager loadFromSystemProperties(ConfigStore configStore) {
        return new PolicyManager(configStore);
    }

    public static PolicyManager loadFromSystemProperties(ConfigStoreFactory.StoreType storeType) {
        return new PolicyManager(ConfigStoreFactory.getInstance().getOrCreateStore(storeType));
    }

    // The customer's value, else the system's (customer 0), else defaultValue; typed like defaultValue.
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getSystemValue(int customerId, String namespace, String property, T defaultValue) {
        String value = (String) getSystemValue(customerId, namespace, property);
        if (value == null || defaultValue == null || defaultValue instanceof String) {
            return value == null ? defaultValue : (T) value;
        }
        try {
            String v = value.trim();
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(v);
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(v);
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(v);
            } else if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(v);
            }
        } catch (NumberFormatException e) {
            logger.warn("Policy {}/{} of customer {} is not a number: {}", namespace, property, customerId, value);
        }
        return defaultValue;
    }

    // The stored value (a String) or null.
    @Override
    public Object getSystemValue(int customerId, String namespace, String property) {
        String key = namespace + "/" + property;
        String value = values(customerId).get(key);
        return value != null || customerId == 0 ? value : values(0).get(key);
    }

    public void setSystemValue(int customerId, String namespace, String property, String value) throws Exception {
        KeyValConcurrentUpdater.update(customerId, keyValueStore, POLICY_KEY, json -> {
            Map<String, String> values = parse(json);
            values.put(namespace + "/" + property, value);
            return write(values);
        }, 3);
    }

    // The customer's own policy values as a JSON object.
    public String getTenantPolicy(int customerId) {
        return write(values(customerId));
    }

    private Map<String, String> values(int customerId) {
        try {
            return parse(keyValueStore.get(customerId, POLICY_KEY).get());
        } catch (Exception e) {
            logger.error("Cannot read the policy values of customer {}", customerId, e);
            return new TreeMap<>();
        }
    }

    private static Map<String, String> parse(String json) {
        try {
            return json == null ? new TreeMap<>() : MAPPER.readValue(json, new TypeReference<TreeMap<String, String>>() { });
        } catch (IOException e) {
            throw new IllegalStateException("Stored policy values are not valid JSON", e);
        }
    }

    private static String write(Map<String, String> values) {
        try {
            return MAPPER.writeValueAsString(values);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
