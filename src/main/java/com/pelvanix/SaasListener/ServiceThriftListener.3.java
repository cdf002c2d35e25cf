package com.pelvanix.SaasListener;

import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.SaasListener.cloning.Cloning;
import com.pelvanix.SaasListener.config.datasource.DataSourceRuntimeInfoService;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.HeartbeatMessage;
import com.pelvanix.common.Clock;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.events.NIDPInfraEventService;
import com.pelvanix.programs.events.NIInfraEventUtils;
import com.pelvanix.programs.events.NIProxyHealthEventService;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorCode;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrorTypes;
import com.pelvanix.servicemgmt.servicehealth.ServiceErrors;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthMessage;
import com.pelvanix.servicemgmt.servicehealth.ServiceHealthRegistry;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {
    public static final Logger logger =
            LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
    private static ConfigStore configStore;
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ServiceHealthRegistry serviceHealthRegistry;
    private static PolicyManager policyManager;
    private static int autoAcceptanceLimit;
    private static DataSourceStoreAdaptor adaptor;
    private static DataSourceRuntimeInfoService dataSourceRuntimeInfoService;
    private static ScheduledExecutorService executorService;

    /**
     * Maps a (customerId, key-value key) pair to the stored secret. Lookup failures are surfaced
     * as exceptions by get.
     */
    private static LoadingCache<Pair<Integer, String>, String> _15MinsKvCache;

    /**
     * When flows are allowed, the FLOW_PROCESSING_STOPPED error and its infra event are cleared.
     * Otherwise both are set with a message built from the tenant flow count and the limit.
     * Failures are only logged.
     */
    private static void updateFlowLimitError(int cid, int tenantFlowCount, boolean flowsAllowed, int flowLimit) {
        if (flowsAllowed) {
            try {
                serviceHealthRegistry.clear(ServiceType.GRID, "FlowProcessingStopped",
                        ServiceErrorCode.FLOW_PROCESSING_STOPPED, cid, null);
                NIInfraEventUtils.clearInfraEvent(cid, ServiceErrorCode.FLOW_PROCESSING_STOPPED, null,
                        ObjectType.NI_SYSTEM, configStore);
            } catch (Exception e) {
                logger.error("Failed to clear the Flow Processing stopped error for cid {}", cid, e);
            }
        } else {
            try {
                ServiceErrorTypes.ErrorType errorType =
                        serviceHealthRegistry.getErrorType(ServiceType.GRID, ServiceErrorCode.FLOW_PROCESSING_STOPPED);
                String message = I18nUtil.getJsonKey(errorType.getDescription(),
                        "argKey:" + I18nUtil.getJsonKey(
                                "com.pelvanix.SaasListener.ServiceThriftListener.flowUtilization",
                                StringUtils.getPrettyNumber(tenantFlowCount), StringUtils.getPrettyNumber(flowLimit)));
                String res = errorType.getResolution();
                // The resolution text is stored as bytes in the registry, and as a string in the
                // infra event.
                serviceHealthRegistry.set(ServiceType.GRID, "FlowProcessingStopped",
                        ServiceErrorCode.FLOW_PROCESSING_STOPPED, cid, null, message, res.getBytes());
                NIInfraEventUtils.setInfraEvent(cid, ServiceErrorCode.FLOW_PROCESSING_STOPPED, message, res, null,
                        ObjectType.NI_SYSTEM, configStore, ServiceType.GRID);
            } catch (Exception e) {
                logger.error("Failed to set the Flow Processing stopped error for cid {}", cid, e);
            }
        }
    }

    /**
     * One handler serves all the listed Thrift interfaces and shares the static stores of the
     * outer class.
     */
    public static class ServiceImpl implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface,
            RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {
        private final UploadHandler uploadHandler;
        private static final Timer collectorToSaasTimer = PelvanixMetrics.timer(
                PelvanixMetrics.createMetricName(ServiceImpl.class, "CollectorToSaasTimer"), PelvanixMetrics.DD_REPORTER);
        private static final Lock registerLock = new ReentrantLock();

        // Commands and data
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        /**
         * Concurrent maps, because requests are added and taken by different RPC threads. Issued
         * requests are keyed by id, and pending ones are queued per collector.
         */
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch = new ConcurrentHashMap<>();
        final Map<String, CollectorRequest> mIssuedDataRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mDataToDispatch = new ConcurrentHashMap<>();
        private final Cloning cloning;

        public ServiceImpl(UploadHandler uploadHandler,
                ServiceConfiguration configuration) {
            this.uploadHandler = uploadHandler;
            cloning = new Cloning(uploadHandler, keyValueStore, configuration);
        }

        private String getCollectorSecretKey(String customerId, String collectorId)
                throws ExecutionException, InterruptedException {
            String key = SaasKeyValKeys.getKeyForCollectorSecret(customerId, collectorId);
            // A non-numeric customerId throws NumberFormatException here. validateMessage catches
            // it and rejects the message.
            return keyValueStore.get(Integer.parseInt(customerId), key).get();
        }

        private void setCollectorSecretKey(String customerId, String collectorId, String secretKey)
                throws ExecutionException, InterruptedException {
            keyValueStore.set(Integer.parseInt(customerId),
                    SaasKeyValKeys.getKeyForCollectorSecret(customerId, collectorId), secretKey, Long.MAX_VALUE).get();
        }

        @Override
        public void collectorSendMessage(final String customerId, final ByteBuffer message, final String hmac,
                final String collectorId) {
            logger.trace("sending message");

            // The HMAC is checked on the buffer's backing array before any bytes are consumed. A
            // rejected message is dropped silently, with no error returned to the caller.
            if (!validateMessage(customerId, hmac, collectorId, message.array())) {
                return;
            }
            try (Timer.Context timer = collectorToSaasTimer.time()) {
                byte[] b = new byte[message.remaining()];
                message.get(b, 0, b.length);
                logger.debug("message received: packet length: {}", b.length);
                // Messages are sent to the grid with the flag set unless this node's cloning type
                // is CONSUMER.
                sendMessageToGrid(b, keyValueStore, cloning.getCurrentType() != Cloning.Type.CONSUMER);
            }
            logger.trace("message sent");
        }

        private boolean validateMessage(String customerId, String hmac, String collectorId, byte[] message) {
            try {
                logger.info("Validating message for customerId:{} collectorId:{} hmac:{}", customerId, collectorId,
                        hmac);
                // Null or empty ids are rejected before any secret lookup.
                if (NullOrEmpty.isTrue(customerId) || NullOrEmpty.isTrue(collectorId)) {
                    logger.error("Validation failed. CustomerId:{} or collectorId:{} is not set", customerId,
                            collectorId);
                    return false;
                }
                String collectorSecretKey = getCollectorSecretKey(customerId, collectorId);
                if (!SaasRpcUtils.validateHmac(hmac, collectorSecretKey, Integer.parseInt(customerId),
                        message)) {
                    logger.error("Got message from unknown source... Rejecting");
                    return false;
                }
            } catch (Exception e) {
                logger.error("Failed validating message", e);
                return false;
            }
            return true;
        }

        @SuppressWarnings("Duplicates")
        private boolean validateMessageGeneric(int customerId, String hmac, String nodeId, ByteBuffer data) {
            try {
                List<String> platformIdList = getPlatformIdList();
                String keyForNodeSecret;
                // Nodes listed as platforms are checked against the platform secret, and all
                // others against the collector secret.
                if (platformIdList.contains(nodeId)) {
                    keyForNodeSecret = SaasKeyValKeys.getKeyForPlatformSecret(customerId, nodeId);
                } else {
                    keyForNodeSecret = SaasKeyValKeys.getKeyForCollectorSecret(String.valueOf(customerId), nodeId);
                }
                String secretKey = null;
                try {
                    secretKey = _15MinsKvCache.get(Pair.of(customerId, keyForNodeSecret));
                } catch (Exception e) {
                    // A failed lookup is invalidated so the next message for this node loads the
                    // secret again instead of reusing the failure.
                    _15MinsKvCache.invalidate(Pair.of(customerId, keyForNodeSecret));
                    logger.warn("Secret missing for source customerId:{}, nodeId:{}... Rejecting", customerId,
                            StringUtils.sanitizeForLog(nodeId));
                    return false;
                }
                if (!SaasRpcUtils.validateHmac(hmac, secretKey, customerId, data.array())) {
                    logger.error("Got message from unknown source customerId:{}, nodeId:{}... Rejecting", customerId,
                            StringUtils.sanitizeForLog(nodeId));
                    return false;
                }
            } catch (Exception e) {
                logger.error("Failed validating message from customerId:{}, nodeId:{}", customerId,
                        StringUtils.sanitizeForLog(nodeId));
                return false;
            }
            return true;
        }

        @Override
        public void collectorHeartbeatMessage(String customerId, ByteBuffer message, ByteBuffer serviceHealthMessage,
                String hmac, String collectorId) {
            if (!validateMessage(customerId, hmac, collectorId, message.array())) {
                return;
            }
            // Process heartbeat
            try {
                byte[] b = new byte[message.remaining()];
                message.get(b, 0, b.length);
                HeartbeatMessage heartbeatMessage = HeartbeatMessage.parseFrom(b);

                // A failure storing collector status is logged and does not stop health
                // processing.
                try {
                    processCollectorStatus(customerId, collectorId);
                } catch (Exception e) {
                    logger.error("Could not store collector status for: " + collectorId + " - " + customerId, e);
                }

                List<DPHealthStatus> dpHealthStatusList = heartbeatMessage.getDpHealthStatusList();
                // Each status is processed on its own, so one bad entry does not block the others.
                if (NullOrEmpty.isFalse(dpHealthStatusList)) {
                    for (DPHealthStatus dpHealthStatus : dpHealthStatusList) {
                        if (dpHealthStatus == null) {
                            continue;
                        }
                        try {
                            processDPHealthStatus(dpHealthStatus);
                        } catch (Exception e) {
                            logger.error("Could not process dp health status for: " + dpHealthStatus.getDpId(), e);
                        }
                    }
                }

                // If this throws, the rest of this block is skipped, including the async task, but
                // service health below still runs.
                updateDPEvents(customerId, heartbeatMessage);

                int tenantId = Integer.parseInt(customerId);
                // Only statuses with a dpId whose customerId matches the validated tenant reach
                // the async task, so a heartbeat cannot start certificate acceptance or stop data
                // sources of another tenant.
                List<DPHealthStatus> tenantDpHealthStatuses = new ArrayList<>();
                for (DPHealthStatus dpHealthStatus : heartbeatMessage.getDpHealthStatusList()) {
                    if (dpHealthStatus == null || !dpHealthStatus.hasDpId()) {
                        continue;
                    }
                    if (dpHealthStatus.getDpId().getCustomerId() != tenantId) {
                        logger.warn("Ignoring dp health status of customerId:{} reported for customerId:{}",
                                dpHealthStatus.getDpId().getCustomerId(), tenantId);
                        continue;
                    }
                    tenantDpHealthStatuses.add(dpHealthStatus);
                }

                // Runtime info and certificate handling run on the executor, so the heartbeat call
                // returns without waiting for them. Failures there are not seen by this method.
                executorService.execute(() -> {
                    dataSourceRuntimeInfoService.createRuntimeInfoForDataSource(heartbeatMessage, collectorId);
                    autoAcceptedCertificateOrStopDS(tenantDpHealthStatuses);
                });
            } catch (Exception e) {
                logger.error("Could not process heartbeat message", e);
            }

            //Process service health message
            try {
                byte[] bytes = serviceHealthMessage.array();
                ServiceHealthMessage proxyHealth = ServiceHealthMessage.parseFrom(bytes);
                if (proxyHealth.hasServiceErrors()) {
                    logger.info("Merging and storing service errors reported by {}",
                            proxyHealth.getReportingNodeId());
                    serviceHealthRegistry.merge(Integer.parseInt(customerId), proxyHealth.getServiceErrors());
                }
                updateProxyEvents(customerId, collectorId, proxyHealth);
            } catch (Exception e) {
                logger.error("Caught exception processing service errors", e);
            }
        }

        @VisibleForTesting
        protected void updateDPEvents(String customerId, HeartbeatMessage heartbeatMessage) throws Exception {
            // The event service is built per call from the tenant and the heartbeat's collector
            // id.
            NIDPInfraEventService niEventService = new NIDPInfraEventService(Integer.valueOf(customerId),
                    heartbeatMessage.getCollectorId(), configStore);
            List<DPHealthStatus> dpHealthStatusList = updateDPHealthStatusList(customerId,
                    heartbeatMessage.getDpHealthStatusList());
            niEventService.processHealth(dpHealthStatusList);
        }

        @VisibleForTesting
        List<DPHealthStatus> updateDPHealthStatusList(String customerId,
                List<DPHealthStatus> receivedDPHealthStatusList)
                throws Exception {

            // The received list is copied so that the addAll and clear calls below change only
            // this copy, never the caller's list.
            List<DPHealthStatus> dpHealthStatusList = new ArrayList<>(receivedDPHealthStatusList);
            String dSCertValidation = policyManager.getSystemValue(Integer.parseInt(customerId),
                    IPolicyManager.NAMESPACE.UI_POLICY.value, IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value,
                    "AUTO");
            // The policy defaults to "AUTO" when unset, and only the exact string "MANUAL" merges
            // in the stored cert-mismatch statuses.
            if (dSCertValidation.equals("MANUAL")) {
                dpHealthStatusList.addAll(getHealthStatusOfDSsWithCertMismatch(customerId));
                logger.info(
                        "DP Health Status List: {}",
                        dpHealthStatusList);

                Map<String, DPHealthStatus> dpHealthStatusMap = Maps.newHashMap();
                dpHealthStatusList.forEach(dpHealthStatus -> {
                            String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
                            if(dpHealthStatus.getHealthReport().hasHealthErrorCode() &&
                                    dpHealthStatus.getHealthReport().getHealthErrorCode().equals
                                            (ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED.name())){
                                // In MANUAL mode a DATASOURCE_IDENTIFICATION_CHANGED code is
                                // rewritten to the DATASOURCE_IDENTIFICATION_CHANGED_MANUAL
                                // variant before de-duplication.
                                dpHealthStatus = dpHealthStatus.toBuilder()
                                        .setHealthReport(dpHealthStatus.toBuilder()
                                                .getHealthReportBuilder().setHealthErrorCode(
                                                        ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED_MANUAL.name()))
                                        .build();
                            }
                            // Only the first status per dpId is kept. Heartbeat entries come
                            // before the stored cert-mismatch entries, so a status just reported
                            // by the collector wins. A second hit for the same dpId also takes
                            // that data source off the stored cert-mismatch list.
                            if(!dpHealthStatusMap.containsKey(dpId)){
                                dpHealthStatusMap.put(dpId, dpHealthStatus);
                            } else {
                                try {
                                    removeDSFromListOfDSsWithCertMismatch(customerId, dpId);
                                } catch (Exception e){
                                    CommonUtils.logException(logger, e,
                                        String.format
                                                ("Unable to remove DP %s from list of DSs with Cert mismatch", dpId));
                                }

                            }
                        }
                );

                // The result holds one status per dpId, in HashMap order, not the order received.
                dpHealthStatusList.clear();
                dpHealthStatusList.addAll(dpHealthStatusMap.values());
            }

            return dpHealthStatusList;
        }

        /**
         * The stored value is a newline-separated set of dpIds, and a blank value means an empty
         * set. The set is always written back, even when dpId was absent, and its order may
         * change.
         */
        private void removeDSFromListOfDSsWithCertMismatch(String customerId, String dpId) throws Exception {
            int cid = Integer.parseInt(customerId);
            Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Splitter.on("\n").trimResults().omitEmptyStrings()
                        .splitToList(stoppedDSsWithCertMismatch));
            }

            dpIds.remove(dpId);
            keyValueStore.set(cid, key, Joiner.on("\n").join(dpIds), Long.MAX_VALUE).get();
        }


        private void updateProxyEvents(String customerId, String collectorId, ServiceHealthMessage proxyHealth)
                throws Exception {
            NIProxyHealthEventService niEventService = new NIProxyHealthEventService(Integer.valueOf(customerId),
                    collectorId, configStore);
            ServiceErrors serviceErrors = proxyHealth.getServiceErrors();
            List<ServiceErrors.Error> errorList =
                    serviceErrors == null ? Lists.newArrayList() : serviceErrors.getErrorList();
            niEventService.processErrors(errorList);
        }

        @VisibleForTesting
        protected void autoAcceptedCertificateOrStopDS(List<DPHealthStatus> dpHealthStatuses) {
            dpHealthStatuses.forEach(dpHealthStatus -> {
                HealthReport healthReport = dpHealthStatus.getHealthReport();
                if (dpHealthStatus.hasDpId()) {
                    int cid = dpHealthStatus.getDpId().getCustomerId();
                    String dpId = dpHealthStatus.getDpId().getDataProviderIdentifier();
                    Pair<String, String> certificateNThumbprint = getChangedCerts(healthReport);
                    // Acts only when getChangedCerts returns a pair with a non-empty certificate
                    // or thumbprint. Otherwise the status is ignored.
                    if (null != certificateNThumbprint
                            && (NullOrEmpty.isFalse(certificateNThumbprint.getLeft()) || NullOrEmpty.isFalse(
                            certificateNThumbprint.getRight()))) {
                        String dSCertValidation = policyManager.getSystemValue(cid,
                                IPolicyManager.NAMESPACE.UI_POLICY.value,
                                IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value, "AUTO");
                        long ts = Clock.instance().getCurrentTimeMillis();
                        try {
                            // If the data source cannot be loaded, this status is skipped and the
                            // rest of the list is still processed.
                            DataSourceConfiguration dsConfig = adaptor.getDataSource(cid, dpId, ts);
                            // Only the exact value "AUTO" auto-accepts. Any other policy value
                            // takes the stop path.
                            if (dSCertValidation.equals("AUTO")) {
                                String key = SaasKeyValKeys.getAutoCertificateAcceptanceCount(dpId);
                                int autoAcceptanceCount = getAutoAcceptCount(dpHealthStatus.getDpId());
                                try {
                                    // The count goes up only after a successful update, so a data
                                    // source is auto-accepted at most autoAcceptanceLimit times.
                                    // For example, with a limit of 10 and a stored count of 9, one
                                    // more acceptance is made and 10 is stored, and later changes
                                    // fall to the else branch.
                                    if (autoAcceptanceCount < autoAcceptanceLimit) {
                                        // Password keys and csp-refresh-token are removed from the
                                        // config before it is passed to updateDataSource together
                                        // with the new certificate or thumbprint.
                                        dsConfig.getKeyValueList().removeIf(
                                                keyValue -> DataSourceConfigurationHelper.isPassword(keyValue.getKey())
                                                        || ("csp-refresh-token"
                                                        .equals(keyValue.getKey())));
                                        String certificate = certificateNThumbprint.getLeft();
                                        String thumbprint = certificateNThumbprint.getRight();
                                        if (NullOrEmpty.isFalse(certificate)) {
                                            DPConnectionConfigUtils.setDPValue(dsConfig,
                                                    "certificate",
                                                    certificate, true);
                                        }
                                        if (NullOrEmpty.isFalse(thumbprint)) {
                                            DPConnectionConfigUtils.setDPValue(dsConfig,
                                                    "thumb.print",
                                                    thumbprint, true);
                                        }

                                        SaasResultList resultList = this
                                                .updateDataSource(String.valueOf(cid),
                                                        dsConfig);
                                        logger.info("saas Response : {}", resultList);

                                        // Success means a non-empty result list whose first entry
                                        // is SUCCEEDED. Any other outcome leaves the count
                                        // unchanged, so the next heartbeat tries again.
                                        if (null != resultList
                                                && NullOrEmpty.isFalse(resultList.getResultList())
                                                && ERROR_CODE.SUCCEEDED.getValue() == resultList
                                                .getResultList().get(0).getErrorCode()) {
                                            autoAcceptanceCount = autoAcceptanceCount + 1;
                                            keyValueStore.set(cid, key, String.valueOf(autoAcceptanceCount),
                                                    Long.MAX_VALUE).get();
                                        }
                                    } else {
                                        logger.info(
                                                "OOPS, this is should be happening ideally, DataSource is already auto accepted new certificate for 10 times. Please validate it manually dpId :{}",
                                                dpId);
                                    }
                                } catch (Exception e) {
                                    logger.error("Failed to update data source, cid: {}, dpId: {}", cid, dpId, e);
                                }
                            } else {
                                try {
                                    // The data source is recorded as mismatched before it is
                                    // stopped. If recording throws, the stop is not attempted.
                                    addDSToListOfDSsWithCertMismatch(cid, dpId);
                                    this.stopDataSource(String.valueOf(cid), dsConfig);
                                } catch (Exception e) {
                                    logger.error("Failed to stop data source, cid: {}, dpId: {}", cid, dpId, e);
                                }

                            }

                        } catch (Exception e) {
                            logger.error("Failed in getDataSource, cid: {}, dpId: {}", cid, dpId, e);
                        }
                    }
                }
            });
        }
    }

}
