package com.pelvanix.SaasListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.common.Clock;
import com.pelvanix.common.HealthEnum;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.GetAllDataSourceMapResult;
import com.pelvanix.saasrpc.interfaces.GetDataSourceMapByDpIdsResult;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import io.dropwizard.Application;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {

    public static final Logger logger =
            LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ConfigStore.CustomerStore customerStore;
    private static ListeningExecutorService saasExec;
    private static PolicyManager policyManager;
    private static DataSourceStoreAdaptor adaptor;
    @VisibleForTesting
    static FlowStatsService flowStatsService;

    /**
     * One handler serving all the Thrift interfaces listed. It relies on the static stores and
     * executor of the enclosing class being set.
     */
    public static class ServiceImpl implements SaasToCollectorCommunication.Iface,
            CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {

        public GetDataSourceMapByDpIdsResult getDataSourceMapByDpIds(String customerId, List<String> dpIds) {
            logger.info("getDataSourceMapByDpIds called for customer id : {}", customerId);
            GetDataSourceMapByDpIdsResult result = new GetDataSourceMapByDpIdsResult();
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            // dpIds are deduplicated before fetching, and the configs are grouped by collector id.
            dataSourceConfigurations.addAll(fetchDataProvidersListByIds(Sets.newHashSet(dpIds), customerId, true));
            Map<String, List<DataSourceConfiguration>> collectorIdToDPListMap = dataSourceConfigurations.stream()
                    .collect(Collectors.groupingBy(DataSourceConfigurationHelper::getCollectorId));
            result.setCollectorIdToDatasources(collectorIdToDPListMap);
            return result;
        }

        /**
         * An exception for one customer ends the loop. The result then holds only the customers
         * processed before it.
         */
        public GetAllDataSourceMapResult getAllDataSourcesMap() {
            logger.info("getAllDataSourcesMap called");
            GetAllDataSourceMapResult result = new GetAllDataSourceMapResult();
            Map<String, List<DataSourceConfiguration>> map = Maps.newHashMap();
            try {
                ((Iterable<Integer>) customerStore.listAllCustomers(null).get()).forEach(customerId -> {
                    Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
                    dataSourceConfigurations.addAll(fetchDataProviderListForAllCollectorsFromKeyValueStore(String.valueOf(customerId), true));
                    map.put(String.valueOf(customerId), Lists.newArrayList(dataSourceConfigurations));
                });
            } catch (Exception e) {
                logger.error("Failed getting all datasources", e);
            }
            result.setCustomerIdToDatasources(map);
            return result;
        }

        /**
         * Returns an empty set when collectors is null or empty. A failure on one collector stops
         * the remaining ones and returns what was gathered so far.
         */
        private static Set<DataSourceConfiguration> fetchDataProviderListCollectorsFromKeyValueStore(String customerId,
                boolean rearrange, List<String> collectors) {
            Set<DataSourceConfiguration> list = Sets.newLinkedHashSet();
            try {
                if (NullOrEmpty.isFalse(collectors)) {
                    for (String collectorId : collectors) {
                        long s = System.currentTimeMillis();
                        list.addAll(fetchDataProviderListFromKeyValueStore(customerId, collectorId, rearrange));
                        logger.info("Time to fetch DP info for collector-{} = {}", collectorId, System.currentTimeMillis() - s);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed fetching Data Provider List for all collectors for customer id {}", customerId, e);
            }
            return list;
        }

        /**
         * Failures in looking up the customer's collectors are rethrown, unlike failures on
         * individual collectors.
         */
        private static Set<DataSourceConfiguration> fetchDataProviderListForAllCollectorsFromKeyValueStore(String customerId,
                boolean rearrange) {
            try {
                List<String> allCollectors = SaasUtilities.getSharedAndOwnedProxiesForCustomer(customerId, keyValueStore);
                return fetchDataProviderListCollectorsFromKeyValueStore(customerId, rearrange, allCollectors);
            } catch (Exception e) {
                logger.error("Failed fetching Data Provider List for all collectors for customer id {}", customerId, e);
                throw new RuntimeException(e);
            }
        }

        private static List<DataSourceConfiguration> fetchDataProviderListFromKeyValueStore(String customerId,
                String collectorId, boolean rearrange) {
            Set<String> dataProviderIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, keyValueStore);
            return fetchDataProvidersListByIds(dataProviderIds, customerId, rearrange);
        }

        /**
         * Loads each data provider in parallel on saasExec. Passwords are always cleared, and for
         * NSXT the webhook URL is also cleared before the config leaves this method. Ids with no
         * config in the DB are dropped. A failure in any single load fails the whole call with an
         * unchecked exception.
         */
        private static List<DataSourceConfiguration> fetchDataProvidersListByIds(Set<String> dataProviderIds, String customerId, boolean rearrangeGcpDps) {
            List<ListenableFuture<DataSourceConfiguration>> futures = Lists.newArrayList();
            for (String dpId : dataProviderIds) {
                futures.add(saasExec.submit(() -> {
                    try {
                        long s = System.currentTimeMillis();
                        DataSourceConfiguration dsConfig = DPConnectionConfigUtils.getDataSourceConfigFromDB(customerId, dpId, adaptor);
                        if (dsConfig == null) {
                            return null;
                        }

                        DataSourceConfigurationHelper.clearPasswords(dsConfig);

                        if (dsConfig.getDataSource() == SupportedDataSourceEnum.NSXT) {
                            DataSourceConfigurationHelper.clearWebhookUrl(dsConfig);
                        }
                        // State and status failures are only logged, so the config is still
                        // returned without those fields.
                        try {
                            DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, false);
                        } catch (Exception e) {
                            logger.error("Could not fill DP state for: " + customerId + " : " + dpId, e);
                        }
                        try {
                            fillDPStatus(customerId, dpId, dsConfig);
                        } catch (Exception e) {
                            logger.error("Could not fill DP status for: " + customerId + " : " + dpId, e);
                        }

                        logger.info("time taken to fetch dpid={} time={}", dpId, System.currentTimeMillis() - s);

                        return dsConfig;
                    } catch (Exception e) {
                        logger.error("retrieving dataProvider failed for {}", dpId, e);
                        throw new RuntimeException(e);
                    }
                }));
            }
            try {
                // allAsList keeps the submission order, which follows the iteration order of
                // dataProviderIds.
                List<DataSourceConfiguration> configurations = new ArrayList<>(Futures.allAsList(futures).get());
                configurations.removeIf(Objects::isNull);
                if (!rearrangeGcpDps) {
                    return configurations;
                }

                return DPConnectionConfigUtils.rearrangeDPs(configurations);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * Reads the per-object-type policy "<TYPE>.lastCollectionLagThreshold.minutes", defaulting
         * to 60 minutes.
         */
        private static Long getLastCollectionLagThreshold(ModelKey mk) {
            ObjectType ot = ObjectType.valueOf(mk.getObjectType());
            String dsObjectType = ot.name();
            return policyManager.getSystemValue(mk.getCustomerId(),
                    IPolicyManager.NAMESPACE.LASTCOLLECTIONLAGTHRESHOLD.value,
                    String.format("%s.lastCollectionLagThreshold.minutes", dsObjectType), 60L);
        }

        /**
         * Derives health status, error code, flow and activity fields from the stored health
         * report and writes them into dsConfig.
         */
        private static void fillDPStatus(String customerId, String dpId, DataSourceConfiguration dsConfig) {
            final int MAX_AUTO_ACCEPT_COUNT = 1;
            DPHealthStatus dpHealthStatus = DPConnectionConfigUtils.getDpHealthStatusFromDB(keyValueStore, customerId, dpId);
            HealthEnum collectionStatus = null;
            ERROR_CODE errorCode = ERROR_CODE.FAILED;
            String errorMsg = "";
            // customerId must be numeric here. A parse failure escapes to the caller, which logs
            // it and returns the config without status fields.
            String dSCertValidation = policyManager.getSystemValue(Integer.parseInt(customerId), IPolicyManager.NAMESPACE.UI_POLICY.value,
                    IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value, "AUTO");
            long collectionTime;
            if (dpHealthStatus != null) {
                collectionStatus = dpHealthStatus.getHealthReport().getHealth();
                if (dpHealthStatus.getHealthReport().hasHealthErrorCode()) {
                    String errCode = dpHealthStatus.getHealthReport().getHealthErrorCode();
                    try {
                        // An unrecognised error code leaves errorCode at FAILED.
                        errorCode = ERROR_CODE.valueOf(errCode);
                    } catch (Exception e) {
                        logger.error("Could not convert {} to ERROR_CODE", errCode);
                    }
                }

                Pair<String, String> certificateNThumbprint = getChangedCerts(dpHealthStatus.getHealthReport());
                if (null != certificateNThumbprint) {
                    String certificate = certificateNThumbprint.getLeft();
                    if (NullOrEmpty.isFalse(certificate)) {
                        DPConnectionConfigUtils.setDPValue(dsConfig, "new.certificate", certificate, true);
                    }
                    String thumbprint = certificateNThumbprint.getRight();
                    if (NullOrEmpty.isFalse(thumbprint)) {
                        DPConnectionConfigUtils.setDPValue(dsConfig, "new.thumb.print", thumbprint, true);
                    }
                    if (dSCertValidation.equals("AUTO")) {
                        int autoAcceptanceCount =
                                getAutoAcceptCount(dpHealthStatus.getDpId());
                        // A newly reported certificate or thumbprint under AUTO validation
                        // overrides the stored health with HEALTHY and SUCCEEDED. This happens
                        // only while the count is at most MAX_AUTO_ACCEPT_COUNT (1).
                        if (autoAcceptanceCount <= MAX_AUTO_ACCEPT_COUNT) {
                            errorCode = ERROR_CODE.SUCCEEDED;
                            collectionStatus = HealthEnum.HEALTHY;
                        }
                    }
                }
                if (dpHealthStatus.getHealthReport().hasHealthPayload()) {
                    String healthPayload = dpHealthStatus.getHealthReport().getHealthPayload();
                    if (NullOrEmpty.isFalse(healthPayload, true)) {
                        try {
                            // Each key of the JSON object is copied into the config, overwriting
                            // any existing value under the same key.
                            Map<String, String> healthMap = new ObjectMapper().readValue(healthPayload, Map.class);
                            logger.info("DEBUG: map: {}", healthMap);
                            if (NullOrEmpty.isFalse(healthMap))
                                for (Map.Entry<String, String> entry : healthMap.entrySet()) {
                                    DPConnectionConfigUtils.setDPValue(dsConfig, entry.getKey(), entry.getValue(), true);
                                }
                        } catch (IOException e) {
                            logger.error("Failed deserializing healthMessage");
                        }
                    }
                }

                if (dpHealthStatus.hasDpStats() && dpHealthStatus.getDpStats().hasNumberOfVMs()) {
                    DPConnectionConfigUtils.setDPValue(dsConfig, "vmCount", String.valueOf(dpHealthStatus.getDpStats().getNumberOfVMs()), true);
                }

                //No need to show the refresh token to UI
                if (dsConfig.dataSource == SupportedDataSourceEnum.POLICYMANAGER) {
                    // This removal runs before the config is returned to callers.
                    DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "csp-refresh-token");
                }

                // Fill no of child datasources
                fillDPChildDSCount(customerId, dsConfig);

                collectionTime = dpHealthStatus.getLastCollectionTime();

                try {
                    FlowDPStatuses.FlowDPStatus flowDPStatus = null;
                    FlowDPStatuses flowDPStatuses = null;
                    logger.info("trying to fetch flow statuses for {} dpid: {}", dsConfig.dataSource, dpId);
                    if (SupportedDataSourceEnum.VELOCLOUD.equals(dsConfig.dataSource)) {
                        // fetch flow DPStatuses by iterating over all collectors.
                        List<String> collectorIds = Lists.newArrayList();
                        int cid = Integer.parseInt(customerId);
                        try {
                            String nodeIdStr = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors(cid)).get();
                            if (NullOrEmpty.isFalse(nodeIdStr, true)) {
                                // The collectors value holds one collector id per line.
                                collectorIds.addAll(Arrays.asList(nodeIdStr.split("\n")));
                            }
                        } catch (Exception e) {
                            logger.error("Failed getting collector ids for customer {}", customerId, e);
                            // This is caught by the outer handler, so only the flow fields are
                            // skipped and the health fields below are still filled.
                            throw new TException("Failed getting collector ids", e);
                        }

                        // For VELOCLOUD, reporter info from the first status of each collector is
                        // merged, and the newest report time is kept. If no collector reported,
                        // lastReportedTime stays 0 and is not set on the builder.
                        int lastReportedTime = 0;
                        List<FlowDPStatuses.FlowDPStatus.ReporterInfo> reporterInfoList = new ArrayList<>();
                        for (String collectorId : collectorIds) {
                            flowDPStatuses = DPUtils.getFlowDPStatuses(cid, keyValueStore, SaasKeyValKeys.getDpStatusIdForVCO(dpId, collectorId));
                            if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                                reporterInfoList.addAll(flowDPStatuses.getStatusList().iterator().next().getReporterInfoList());
                                for (FlowDPStatuses.FlowDPStatus.ReporterInfo reporterInfo : flowDPStatuses.getStatusList().iterator().next().getReporterInfoList()) {
                                    if (reporterInfo.getLastReportedSec() > lastReportedTime) {
                                        lastReportedTime = reporterInfo.getLastReportedSec();
                                    }
                                }
                            }
                        }

                        logger.info("reporter info accumulated count : {} and lastreportedtime : {}", reporterInfoList.size(), lastReportedTime);

                        FlowDPStatuses.FlowDPStatus.Builder fl = FlowDPStatuses.FlowDPStatus.newBuilder();
                        fl.addAllReporterInfo(reporterInfoList);
                        fl.setDpId(dpId);
                        if (lastReportedTime > 0) {
                            fl.setLastReportedSec(lastReportedTime);
                        }
                        flowDPStatus = fl.build();
                    } else {
                        try {
                            // A custom status carried in the health report takes precedence over
                            // the status stored in the key-value store.
                            if (dpHealthStatus.hasCustomStatus()) {
                                flowDPStatuses = FlowDPStatuses.parseFrom(dpHealthStatus.getCustomStatus());
                            } else {
                                flowDPStatuses = DPUtils.getFlowDPStatuses(Integer.valueOf(customerId), keyValueStore, dpId);
                            }

                        } catch (Exception e) {
                            logger.error("unable to parse information for Flow. dpId :{} ", dpId, e);
                        }

                        if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                            // Only the first status in the list is used.
                            flowDPStatus = flowDPStatuses.getStatusList().iterator().next();
                        }
                    }
                    if (null != flowDPStatus) {
                        String dsModelKey = DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey");
                        if (NullOrEmpty.isFalse(dsModelKey)) {
                            ModelKey dsMK = ModelKey.create(dsModelKey);
                            int cid = Integer.valueOf(customerId);
                            if (flowStatsService.isFlowReporterEnabled(cid, dsMK)) {
                                DPConnectionConfigUtils.setDPValue(dsConfig, "flowCount", Long.toString(flowStatsService.getReporterFlowCount(cid, dsMK).intValue()), true);
                            }
                        }
                        // The reported time is in seconds and is stored in milliseconds, e.g. 120
                        // becomes 120000.
                        DPConnectionConfigUtils.setDPValue(dsConfig, "lastFlowReportedTimestamp", Long.toString(flowDPStatus.getLastReportedSec() * 1000L), true);
                    }
                } catch (Exception e) {
                    logger.error("unable to fetch & set Flow reporter information for dpId: {}", dpId, e);
                }
            } else {
                // A data source without a health status is reported as succeeded rather than
                // failed, since it has not connected yet.
                errorMsg = "Waiting for initial connection";
                errorCode = ERROR_CODE.SUCCEEDED;
                collectionTime = -1;
            }

            long currentTime = Clock.instance().getCurrentTimeMillis();
            ModelKey dsModelKey = ModelKey.create(DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey"));

            long thresholdDelay = TimeUnit.MINUTES.toMillis(getLastCollectionLagThreshold(dsModelKey));
            long lastModifiedTime = 0;
            try {
                // A missing or unparsable timestamp leaves lastModifiedTime at 0.
                lastModifiedTime = Long.parseLong(DPConnectionConfigUtils.getValue(dsConfig, "lastModifiedTimestamp", "0"));
            } catch (Exception ignored) {
            }

            // finalTime becomes lastActivityTimestamp, which is -1 when no health status has
            // arrived yet.
            long finalTime = collectionTime;

            //Update health-status for active dps and, under manual cert validation, for dps whose data source identifier changed.
            if (DPState.ACTIVE == DPConnectionConfigUtils.getDPState(dsConfig) ||
                    (dSCertValidation.equals("MANUAL") && errorCode == ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED)) {

                // A missing health value is treated as UNHEALTHY, and an unhealthy source skips
                // the lag checks, keeping its stored error code.
                HealthEnum finalStatus = collectionStatus != null ? collectionStatus : HealthEnum.UNHEALTHY;

                if (finalStatus != HealthEnum.UNHEALTHY) {
                    logger.info("Validating last collection status for data source MK: {}, collectionStatus: {}, finalTime: {}, collectionTime: {}, thresholdDelay:{}",
                            dsModelKey.toString(), collectionStatus, finalTime, collectionTime, thresholdDelay);
                    // An identity-change error is kept as-is, so the lag and connection checks
                    // cannot replace it with a different code.
                    if (errorCode != ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED) {
                        // A collectionTime of -1 is set only when no health status exists, so the
                        // lag check is skipped in that case. With the default threshold of 60
                        // minutes (3,600,000 ms), a collection 3,600,001 ms old is flagged as
                        // COLLECTION_LAG.
                        if (collectionTime != -1 && (currentTime - finalTime) > thresholdDelay) {
                            finalStatus = HealthEnum.UNHEALTHY;
                            errorCode = ERROR_CODE.COLLECTION_LAG;
                            errorMsg = "Last data collection on collector was more than threshold ago";
                        } else if (finalTime == 0 && (currentTime - lastModifiedTime) > TimeUnit.HOURS.toMillis(2)) {
                            finalStatus = HealthEnum.UNHEALTHY;
                            errorCode = ERROR_CODE.CONNECTION_ERROR;
                            errorMsg = "Error connecting to data source";
                        }
                    }
                }

                logger.info("customerId: {}, dpId: {}, collectionStatus: {}, collectionTime: {}, finalStatus: {}, finalTime: {}, errorCode: {}, errorMsg: {}",
                        customerId, dpId, collectionStatus, collectionTime, finalStatus, finalTime, errorCode, errorMsg);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthStatus", finalStatus.name(), true);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthError", errorCode.name(), true);
                DPConnectionConfigUtils.setDPValue(dsConfig, "healthErrorCode", String.valueOf(errorCode.getValue()), true);
            }
            DPConnectionConfigUtils.setDPValue(dsConfig, "lastActivityTimestamp", Long.toString(finalTime), true);

            // dpId is always written, whether or not a health status exists.
            DPConnectionConfigUtils.setDPValue(dsConfig, "dpId", dpId, true);
        }
    }

}
