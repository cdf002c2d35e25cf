// Stand-in for the maker's grid library (not available): SDM routing settings read from the thrift properties file.
package com.pelvanix.grid.sdmgraph;

import com.pelvanix.grid.KafkaTopic;

import org.apache.commons.configuration.PropertiesConfiguration;

public class SDMGraphConfig {
    private static final String OUTSTREAM_PREFIX = "systems.sdm.outstream.";
    private static final String DEFAULT_OUTSTREAM = OUTSTREAM_PREFIX + "default";

    private final PropertiesConfiguration config;
    private final SDMPublisherConfig publisherConfig = new SDMPublisherConfig();

    public SDMGraphConfig(PropertiesConfiguration config) {
        this.config = config;
    }

    public PropertiesConfiguration getConfig() {
        return config;
    }

    public SDMPublisherConfig getSDMPublisherConfig() {
        return publisherConfig;
    }

    public class SDMPublisherConfig {
        /**
         * Topic for an SDM type: "systems.sdm.outstream.<type>", else "systems.sdm.outstream.default",
         * else topic3. An empty configured value means the type is not published.
         */
        public String getOutstreamForSDM(int customerId, String sdmType) {
            String fallback = config.getString(DEFAULT_OUTSTREAM, KafkaTopic.TOPIC3.getName());
            if (sdmType == null) {
                return fallback;
            }
            return config.getString(OUTSTREAM_PREFIX + sdmType, fallback);
        }
    }
}
