// Stand-in for the maker's storage library (not available): reads the per-customer flow stats (Base64 FlowStats) with a cache.
package com.pelvanix.storage.utils;

import com.pelvanix.common.FlowStats;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowStatsReader {

    private final ConfigStore configStore;
    private final Map<Integer, FlowStats> cache = new ConcurrentHashMap<>();

    public FlowStatsReader(ConfigStore configStore) {
        this.configStore = configStore;
    }

    // 0 when no stats are stored.
    public Integer getTenantFlowCount(int customerId) throws Exception {
        return stats(customerId).getFlowCount();
    }

    // 0 when the reporter has no stat.
    public Integer getReporterFlowCount(int customerId, ModelKey reporter) throws Exception {
        for (FlowStats.ReporterStat stat : stats(customerId).getStatsList()) {
            if (stat.getModelKey().equals(reporter.getKey())) {
                return stat.getFlowCount();
            }
        }
        return 0;
    }

    public boolean isReporterEnabled(int customerId, ModelKey reporter) throws Exception {
        for (FlowStats.ReporterStat stat : stats(customerId).getStatsList()) {
            if (stat.getModelKey().equals(reporter.getKey()) && stat.getFlowEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void invalidateFlowStatCache() {
        cache.clear();
    }

    private FlowStats stats(int customerId) throws Exception {
        FlowStats stats = cache.get(customerId);
        if (stats == null) {
            String value = configStore.getKeyValStore().get(customerId, SaasKeyValKeys.getFlowStatsKey(customerId)).get();
            stats = value == null ? FlowStats.getDefaultInstance() : FlowStats.parseFrom(Base64.getDecoder().decode(value));
            cache.put(customerId, stats);
        }
        return stats;
    }
}
