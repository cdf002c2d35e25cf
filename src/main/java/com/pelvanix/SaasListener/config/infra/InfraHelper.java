/*
 * Finds when a flow data provider last reported, in milliseconds. It first reads the stored
 * FlowDPStatuses from the key-value store. If that yields nothing, it parses the custom status
 * bytes carried on the health message. It returns -1 when neither source gives a status.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfraHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * @return last flow reported time in millis, -1 if unknown
     */
    public long lastFlowReportedTime(DPHealthStatus dpHealthStatus, ConfigStore.KeyValueStore keyValueStore, String collectorId) {
        String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
        int cid = dpHealthStatus.getDpId().getCustomerId();
        FlowDPStatuses flowDPStatuses = null;

        try {
            // check whether the datasource is velocloud and create dpstatus id accordingly
            if (dpId.startsWith(SupportedDataSourceEnum.VELOCLOUD.name())) {
                flowDPStatuses = DPUtils.getFlowDPStatuses(cid, keyValueStore, SaasKeyValKeys.getDpStatusIdForVCO(dpId, collectorId));

            } else {
                flowDPStatuses = DPUtils.getFlowDPStatuses(cid, keyValueStore, dpId);
            }
        } catch (Exception e) {
            // A lookup failure is only logged, leaving flowDPStatuses null so the custom-status
            // fallback below can run.
            CommonUtils.logException(logger, e, String.format("failed to fetch flow dp status for dpId : %s", dpId));
        }

        if (null == flowDPStatuses && dpHealthStatus.hasCustomStatus() && null != dpHealthStatus.getCustomStatus()) {
            try {
                flowDPStatuses = FlowDPStatuses.parseFrom(dpHealthStatus.getCustomStatus());
            } catch (InvalidProtocolBufferException e) {
                CommonUtils.logException(logger, e, String.format("failed to fetch flow dp status for dpId : %s", dpId));
            }
        }
        // -1 means unknown: no status found, or an empty status list.
        if (null == flowDPStatuses || NullOrEmpty.isTrue(flowDPStatuses.getStatusList())) {
            return -1;
        } else {
            // Only the first status is used; for example, lastReportedSec 120 returns 120000.
            FlowDPStatuses.FlowDPStatus flowDPStatus = flowDPStatuses.getStatusList().iterator().next();
            if (null != flowDPStatus) {
                return flowDPStatus.getLastReportedSec() * 1000L;
            }
        }
        return -1;
    }
}
