// Stand-in for the maker's infra library (not available): collects the InfraNodeInfo of this host through the
// NodeInfoFetcher's commands, falling back to the JDK's view of the host when a command fails.
package com.pelvanix.infra;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NodeInfoFetcher;
import com.pelvanix.model.protobufs.InfraNodeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeInfoCollector {
    private static final Logger logger = LoggerFactory.getLogger(NodeInfoCollector.class);

    public InfraNodeInfo getInfraNodeInfo(NodeInfoFetcher fetcher, boolean isCollector, long timeoutMillis) {
        InfraNodeInfo.Builder builder = InfraNodeInfo.newBuilder();
        try {
            builder.setHostname(fetcher.getHostname(timeoutMillis));
        } catch (Exception e) {
            logger.warn("hostname command failed: {}", e.getMessage());
            try {
                builder.setHostname(CommonUtils.getHostname());
            } catch (Exception ignored) {
                // left unset
            }
        }
        try {
            builder.setIpAddress(fetcher.getIpAddress(timeoutMillis));
        } catch (Exception e) {
            logger.warn("IP address command failed: {}", e.getMessage());
            try {
                builder.setIpAddress(CommonUtils.getLocalIPv4Address());
            } catch (Exception ignored) {
                // left unset
            }
        }
        try {
            builder.setAvailableProcessors(fetcher.getAvailableProcessors(timeoutMillis));
        } catch (Exception e) {
            builder.setAvailableProcessors(CommonUtils.getAvailableProcessors());
        }
        try {
            builder.setRamInBytes(fetcher.getRamInBytes(timeoutMillis));
        } catch (Exception e) {
            builder.setRamInBytes(CommonUtils.getRamInBytes());
        }
        return builder.build();
    }
}
