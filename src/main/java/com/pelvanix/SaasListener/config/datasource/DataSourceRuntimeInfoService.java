/*
 * Turns the DP health statuses in a collector heartbeat into DataSourceRuntime records in the
 * config store. For each status it combines the last collection time, the VM count, the last flow
 * reported time from InfraHelper and the reporter flow count from FlowStatsService. It then stores
 * them under that data provider's model key in the _runtime property. Each status is handled in
 * its own try block, so a failure on one is logged and the rest are still processed.
 */
package com.pelvanix.SaasListener.config.datasource;

import com.pelvanix.SaasListener.config.infra.InfraHelper;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.HeartbeatMessage;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.datasource.DataSourceRuntime;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceRuntimeInfoService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigStore configStore;
    private final FlowStatsService flowStatsService;

    public DataSourceRuntimeInfoService(ConfigStore configStore, FlowStatsService flowStatsService) {
        this.configStore = configStore;
        this.flowStatsService = flowStatsService;
    }

    public void createRuntimeInfoForDataSource(HeartbeatMessage heartbeatMessage, String collectorId) {
        List<DPHealthStatus> dpHealthStatusList = heartbeatMessage.getDpHealthStatusList();

        // Nothing is written when the heartbeat carries no health statuses.
        if (NullOrEmpty.isFalse(dpHealthStatusList)) {
            for (DPHealthStatus dpHealthStatus : dpHealthStatusList) {

                if (dpHealthStatus == null) {
                    continue;
                }
                try {
                    String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
                    int cid = dpHealthStatus.getDpId().getCustomerId();
                    long lastActivityTime = dpHealthStatus.getLastCollectionTime();
                    // -1 is stored when the heartbeat has no DP stats or no VM count, so readers
                    // can tell "not reported" from zero.
                    int vmCount = -1;
                    if (dpHealthStatus.hasDpStats()
                            && dpHealthStatus.getDpStats().hasNumberOfVMs()) {
                        vmCount = dpHealthStatus.getDpStats().getNumberOfVMs();
                    }

                    long lastFlowReportedTime = new InfraHelper().lastFlowReportedTime(dpHealthStatus,
                            configStore.getKeyValStore(),
                            collectorId);

                    DataSourceRuntime runtime = new DataSourceRuntime();
                    runtime.setLastActiveTime(lastActivityTime);
                    runtime.setLastFlowReportedTime(lastFlowReportedTime);
                    runtime.setVmCount(vmCount);

                    // The object type is derived from the dpId string itself and then used, with
                    // the customer id, to resolve the model key the runtime is stored under.
                    Pair<ObjectType, String> objectTypePair = ModelUtils.getObjectTypeEntityTypePair(dpId);
                    ModelKey datasourceMK = com.pelvanix.model.utils.ModelUtils.getModelKey(cid, dpId, objectTypePair.getLeft(), configStore);

                    runtime.setFlowCount(flowStatsService.getReporterFlowCount(cid, datasourceMK).intValue());
                    ConfigStoreUtils.store(datasourceMK, configStore, runtime, BaseCoreEntity.PropertyName._runtime.name(), 0L, false);
                } catch (Exception e) {
                    // Logs with the DP id and moves on to the next status instead of aborting the
                    // heartbeat.
                    logger.error("Could not create  dp Runtime Object for: " + dpHealthStatus.getDpId(), e);
                }
            }
        }
    }

}
