// Stand-in for the maker's limits library (not available): flow and VM limits from the policy store, with defaults.
package com.pelvanix.limits;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemLimitsUtils {
    private static final Logger logger = LoggerFactory.getLogger(SystemLimitsUtils.class);
    static final int DEFAULT_PLATFORM_VM_LIMIT = 10_000;
    static final int DEFAULT_PLATFORM_FLOW_LIMIT = 2_000_000;
    static final int DEFAULT_TENANT_FLOW_LIMIT = 2_000_000;
    static final double DEFAULT_WATERMARK_PERCENT = 10.0;

    /**
     * (VM limit, flow limit) of the platform: the per-platform-node limits of the policy, multiplied by the number of
     * platform nodes when clusterWide is set.
     */
    public Pair<Integer, Integer> getPlatformLimits(IPolicyManager policyManager, NodeInfo platformInfo,
            int platformCount, boolean clusterWide, int superTenantId) {
        int nodes = clusterWide ? Math.max(1, platformCount) : 1;
        long vmLimit = getLong(policyManager, superTenantId, IPolicyManager.PROPERTY.PLATFORM_VM_LIMIT,
                DEFAULT_PLATFORM_VM_LIMIT) * nodes;
        long flowLimit = getLong(policyManager, superTenantId, IPolicyManager.PROPERTY.PLATFORM_FLOW_LIMIT,
                DEFAULT_PLATFORM_FLOW_LIMIT) * nodes;
        logger.info("Platform limits for {} node(s) (platform {}): vms {}, flows {}", nodes,
                platformInfo == null ? null : platformInfo.getNodeId(), vmLimit, flowLimit);
        return Pair.of(clamp(vmLimit), clamp(flowLimit));
    }

    public double getFlowLimitHighWatermarkPercent(IPolicyManager policyManager) {
        return getDouble(policyManager, IPolicyManager.PROPERTY.FLOW_LIMIT_HIGH_WATERMARK_PERCENT);
    }

    public double getFlowLimitLowWaterMarkPercent(IPolicyManager policyManager) {
        return getDouble(policyManager, IPolicyManager.PROPERTY.FLOW_LIMIT_LOW_WATERMARK_PERCENT);
    }

    public int getTenantFlowLimit(IPolicyManager policyManager, int customerId) {
        return clamp(getLong(policyManager, customerId, IPolicyManager.PROPERTY.TENANT_FLOW_LIMIT,
                DEFAULT_TENANT_FLOW_LIMIT));
    }

    private static long getLong(IPolicyManager policyManager, int customerId, IPolicyManager.PROPERTY property,
            long defaultValue) {
        Object value = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.LIMITS.value, property.value,
                (Object) defaultValue);
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            logger.warn("Bad policy value {} for {}, using {}", value, property.value, defaultValue);
            return defaultValue;
        }
    }

    private static double getDouble(IPolicyManager policyManager, IPolicyManager.PROPERTY property) {
        Object value = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.LIMITS.value, property.value,
                (Object) DEFAULT_WATERMARK_PERCENT);
        try {
            return value == null ? DEFAULT_WATERMARK_PERCENT : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            logger.warn("Bad policy value {} for {}, using {}", value, property.value, DEFAULT_WATERMARK_PERCENT);
            return DEFAULT_WATERMARK_PERCENT;
        }
    }

    private static int clamp(long value) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }
}
