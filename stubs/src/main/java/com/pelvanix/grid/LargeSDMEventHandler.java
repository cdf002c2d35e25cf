// Stand-in for the maker's grid library (not available): spots SDMs larger than the Kafka consumer's fetch size.
package com.pelvanix.grid;

import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first getInstance call fixes the limit and service type, and configStore is ignored. A limit
 * of zero or less flags nothing.
 */
public class LargeSDMEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(LargeSDMEventHandler.class);

    private static LargeSDMEventHandler instance;

    private final long maxMessageBytes;
    private final ServiceType serviceType;

    private LargeSDMEventHandler(long maxMessageBytes, ServiceType serviceType) {
        this.maxMessageBytes = maxMessageBytes;
        this.serviceType = serviceType;
    }

    public static synchronized LargeSDMEventHandler getInstance(ConfigStore configStore, long maxMessageBytes,
            ServiceType serviceType) {
        if (instance == null) {
            instance = new LargeSDMEventHandler(maxMessageBytes, serviceType);
            logger.info("Large SDM handler for {}: SDMs above {} bytes are flagged", serviceType, maxMessageBytes);
        }
        return instance;
    }

    boolean isLarge(int size) {
        return maxMessageBytes > 0 && size > maxMessageBytes;
    }

    void handle(String topic, String key, int size) {
        logger.warn("{}: SDM key={} on topic={} has {} bytes, above the consumer fetch size {}; consumers cannot read it",
                serviceType, key, topic, size, maxMessageBytes);
    }
}
