package com.pelvanix.SaasListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.SaasListener.config.infra.NodeRuntimeInfoService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.common.Clock;
import com.pelvanix.common.HealthReport;
import com.pelvanix.common.ProxyConfig;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.ComputeResources;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.MaintenanceMessage;
import com.pelvanix.saasrpc.interfaces.MaintenanceResponse;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeStatusMessage;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SyslogConfigMessage;
import com.pelvanix.servicemgmt.versioncontrol.ComputeUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.DiskUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.LocalVersionControl;
import com.pelvanix.servicemgmt.versioncontrol.NodeVersionStatus;
import com.pelvanix.servicemgmt.versioncontrol.ReleaseManifest;
import com.pelvanix.servicemgmt.versioncontrol.ServiceManifest;
import com.pelvanix.servicemgmt.versioncontrol.ServicesStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeCheckStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeServerReachabilityStatus;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;
import net.arkin.syslog.SyslogMapperFactory;
import net.arkin.syslog.SyslogSettingsFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.TSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {


    public final static Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);



    /**
     * simple cache to track if value of ComputeResources reported by any collector have changed or not. This is being
     * maintained to ensure that we don't have to unnecessarily update NodeInfo record for each collector if the values
     * of ComputeResources have not changed.
     */
    private static final ConcurrentMap<String, ComputeResources> computeResourcesMap = new ConcurrentHashMap<>();

    private static ConfigStore.KeyValueStore keyValueStore;

    private static SyslogSettingsFactory syslogSettingsFactory;
    private static SyslogMapperFactory syslogMapperFactory;

    /**
     * pattern used to correct the string form of a maintenance message before retrying its HMAC validation
     */
    private static final Pattern patternForCorrection = Pattern.compile(
        ", performanceTelemetryServerReachabilityStatus:(.*?\\), computeResources)", Pattern.CASE_INSENSITIVE);

    private static final String deploymentId = CommonUtils.getDIDFromSystemProperties();


    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;

    private static NodeRuntimeInfoService nodeRuntimeInfoService;

    private static ScheduledExecutorService executorService;

    public static class ServiceImpl implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface,
        RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {


        @VisibleForTesting
        void addDSToListOfDSsWithCertMismatch(int cid, String dpId) throws Exception {
            Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Arrays.asList(stoppedDSsWithCertMismatch.split("\n")));
            }
            dpIds.add(dpId);
            keyValueStore.set(cid, key, Joiner.on("\n").join(dpIds), Long.MAX_VALUE).get();
        }

        private List<DPHealthStatus> getHealthStatusOfDSsWithCertMismatch(final String customerId)
            throws Exception {
            final int cid = Integer.parseInt(customerId);
            final List<DPHealthStatus> dpHealthStatusList = Lists.newArrayList();
            final Set<String> dpIds = Sets.newHashSet();
            String key = SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(cid);
            String stoppedDSsWithCertMismatch = keyValueStore.get(cid, key).get();
            if (NullOrEmpty.isFalse(stoppedDSsWithCertMismatch, true)) {
                dpIds.addAll(Arrays.asList(stoppedDSsWithCertMismatch.split("\n")));
            }
            logger.info("List of dpIds which are stopped due to cert mismatch {}", dpIds);
            dpIds.forEach(dpId -> {
                DPHealthStatus dpHealthStatus =
                    DPConnectionConfigUtils.getDpHealthStatusFromDB(keyValueStore, customerId, dpId);
                if (dpHealthStatus != null)
                    dpHealthStatusList.add(dpHealthStatus);
            });
            return dpHealthStatusList;
        }

        private static int getAutoAcceptCount(DataProviderIdentifier dataProviderIdentifier) {
            try {
                String key = SaasKeyValKeys
                    .getAutoCertificateAcceptanceCount(dataProviderIdentifier.getDataProviderIdentifier());
                String value =
                    ServiceThriftListener.keyValueStore.get(dataProviderIdentifier.getCustomerId(), key).get();
                if (!NullOrEmpty.isFalse(value)) {
                    return 0;
                }
                return Integer.valueOf(value);
            } catch (Exception e) {
                logger.info("Unable to determine autoAcceptanceCount for dpId:{}", dataProviderIdentifier, e);
                return 0;
            }
        }

        private static Pair<String, String> getChangedCerts(HealthReport healthReport) {
            if (null != healthReport && healthReport.hasHealthErrorCode() && healthReport.hasHealthMessage()) {
                String errorcode = healthReport.getHealthErrorCode();
                if (ERROR_CODE.DATASOURCE_IDENTIFICATION_CHANGED.name().equals(errorcode)) {
                    try {
                        String errorMsg = healthReport.getHealthMessage();
                        Map<String, String> jsonObject = new ObjectMapper().readValue(errorMsg,
                            new TypeReference<Map<String, String>>() {
                            });
                        if (!NullOrEmpty.isFalse(jsonObject)) {
                            return null;
                        }
                        return Pair.of(jsonObject.get("new.certificate"), jsonObject.get("new.thumb.print"));
                    } catch (Exception e) {
                        logger.warn("unable to parse new certificate information, healthMsg: {}",
                            healthReport.getHealthMessage(), e);
                        return null;
                    }
                }
            }
            return null;
        }


        public MaintenanceResponse collectorMaintenanceMessage(String customerId,
                                                               MaintenanceMessage message,
                                                               String hmac,
                                                               String collectorId) {
            try {
                if (!validateMessage(customerId, hmac, collectorId, new TSerializer().serialize(message))) {
                    // retry the validation against the corrected string form of the message
                    String msgForHMAC = patternForCorrection.matcher(message.toString()).replaceAll("), computeResources");
                    if (!validateMessage(customerId, hmac, collectorId, msgForHMAC.getBytes())) {
                        return null;
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "serializing failed for MaintenanceMessage" + message);
                return null;
            }

            try {
                String deploymentId = CommonUtils.getDIDFromSystemProperties();

                if (message.isSetNodeVersionStatus()) {
                    NodeVersionStatus nodeVersionStatus = NodeVersionStatus.parseFrom(message.getNodeVersionStatus());
                    LocalVersionControl.setNodeVersionStatus(keyValueStore, deploymentId, collectorId,
                        nodeVersionStatus);
                }

                if (message.isSetUpgradeStatusCheck()) {
                    UpgradeCheckStatus upgradeCheckStatus =
                        UpgradeCheckStatus.parseFrom(message.getUpgradeStatusCheck());
                    LocalVersionControl.setUpgradeCheckStatus(keyValueStore, deploymentId, collectorId,
                        upgradeCheckStatus);
                }
                if (message.isSetNodeStatusMessage()) {
                    NodeStatusMessage nodeStatusMessage = message.getNodeStatusMessage();

                    if (nodeStatusMessage.isSetDiskUtilizationInfo()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, DiskUtilizationInfo.class.getSimpleName()),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getDiskUtilizationInfo()), Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetPerformanceTelemetryServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, "PerformanceTelemetryServerReachabilityStatus"),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getPerformanceTelemetryServerReachabilityStatus()), Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetUpgradeServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId,
                                UpgradeServerReachabilityStatus.class.getSimpleName()),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getUpgradeServerReachabilityStatus()),
                            Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetSupportServerReachabilityStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId,
                                SupportServerReachabilityStatus.class.getSimpleName()),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getSupportServerReachabilityStatus()),
                            Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetServicesStatus()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, ServicesStatus.class.getSimpleName()),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getServicesStatus()), Long.MAX_VALUE).get();
                    }
                    if (nodeStatusMessage.isSetComputeUtilisation()) {
                        keyValueStore.set(0, CommonUtils.getStatusKey(deploymentId, collectorId, ComputeUtilizationInfo.class.getSimpleName()),
                            Base64.getEncoder().encodeToString(nodeStatusMessage.getComputeUtilisation()), Long.MAX_VALUE).get();
                    }

                    executorService.execute(() -> nodeRuntimeInfoService
                            .updateCollectorRuntime(Integer.valueOf(customerId), collectorId, nodeStatusMessage));

                }

                if (message.isSetComputeResources()) {
                    ComputeResources computeResources = message.getComputeResources();
                    ComputeResources cachedComputeResources = computeResourcesMap.get(collectorId);

                    if (null != cachedComputeResources && computeResources.equals(cachedComputeResources)) {
                        // value exists and hasn't changed
                        logger.info("Value of ComputeResources has not changed for collector Id:{}, value:{}",
                            collectorId, computeResources);
                    } else {
                        // either value doesn't exist or has changed
                        logger.info("Value of ComputeResources either doesn't exist or has changed for collector Id:{}, value:{}",
                            collectorId, computeResources);
                        // now update node info
                        try {
                            NodeInfo nodeInfo = nodeStorageAdaptor
                                    .getNode(Integer.valueOf(customerId), collectorId, true, Clock.instance().getCurrentTimeMillis());
                            nodeInfo.setAvailableProcessors(computeResources.getAvailableProcessors());
                            nodeInfo.setRamInBytes(computeResources.getRamInBytes());
                            nodeStorageAdaptor.saveNode(Integer.valueOf(customerId), nodeInfo, Clock.instance().getCurrentTimeMillis());
                            // finally update cache
                            computeResourcesMap.put(collectorId, computeResources);
                        } catch (Exception e) {
                            logger.error("Failed to update collector for customer={}, collector={}, availableProcessors={}, ramInBytes={}",
                                customerId, collectorId,
                                computeResources.getAvailableProcessors(), computeResources.getRamInBytes(), e);
                        }
                    }
                }

                MaintenanceResponse response = new MaintenanceResponse();

                ReleaseManifest manifest = LocalVersionControl.getUpgradeTargetManifest(keyValueStore, deploymentId);
                int intCustomerId = Integer.parseInt(customerId);

                if (manifest != null) {
                    String tenantUrl = "127.0.0.1:9090";

                    logger.info("Using tenantUrl: {} for customerId: {}", tenantUrl, customerId);

                    ReleaseManifest.Builder modifiedManifestBuilder = manifest.toBuilder();
                    for (ServiceManifest.Builder smBuilder : modifiedManifestBuilder.getServiceManifestBuilderList()) {
                        String downloadUrl = smBuilder.getDownloadUrl();
                        logger.info("Original URL: {}", downloadUrl);
                        if (downloadUrl.contains("<tenantURLPlaceholder>")) {
                            downloadUrl =
                                downloadUrl.replace("<tenantURLPlaceholder>", tenantUrl).replace("https://", "http://");
                        }
                        logger.info("Modified URL: {}", downloadUrl);
                        smBuilder.setDownloadUrl(downloadUrl);
                    }
                    response.setUpgradeTargetManifest(modifiedManifestBuilder.build().toByteArray());
                }

                try {
                    // Add syslog config to the response
                    SyslogConfigMessage syslogConfigMessage = new SyslogConfigMessage();
                    syslogConfigMessage.setIpAddress("0.0.0.0");
                    syslogConfigMessage.setPort("0");
                    syslogConfigMessage.setProtocol("None");
                    
                    SyslogSettingsFactory.ExternalSyslogStatus externalSyslogStatus = syslogSettingsFactory.getSyslogStatus(intCustomerId);
                    if ( externalSyslogStatus == null || ! externalSyslogStatus.allEnabled) {
                        logger.info("Syslogging is disabled, sending the same to proxy");
                    } else {
                        SyslogMapperFactory.ExternalSyslogMapping externalSyslogMapping = syslogMapperFactory.getSyslogMapping(intCustomerId, collectorId);
                        if (externalSyslogMapping == null || !NullOrEmpty.isFalse(externalSyslogMapping.syslogIP)) {
                            logger.error("Unable to find syslog mapping for {}, so asking proxy to disable syslogging",
                                collectorId);
                        } else {
                            SyslogSettingsFactory.ExternalSyslogSettings externalSyslogSettings = syslogSettingsFactory.getSyslogTargetSettings(intCustomerId, externalSyslogMapping.syslogIP);
                            if (externalSyslogSettings == null) {
                                logger.error(
                                    "Unable to find syslog configuration for syslog server {}, asking proxy {} to disable syslogging",
                                    externalSyslogMapping.syslogIP, collectorId);
                            } else {
                                syslogConfigMessage.setIpAddress(externalSyslogMapping.syslogIP);
                                syslogConfigMessage.setProtocol(externalSyslogSettings.protocol);
                                syslogConfigMessage.setPort(Integer.toString(externalSyslogSettings.port));
                            }
                        }
                    }
                    logger.debug("Sending this syslog config to collector-{}: {}", collectorId, syslogConfigMessage);
                    response.setSyslogConfigMessage(syslogConfigMessage);
                } catch (Exception e) {
                    logger.error("Failed to get syslog config info for {}", collectorId, e);
                }

                ProxyConfig.Builder builder = getProxyConfigObject(customerId);
                if (builder != null) {
                    response.setProxyConfig(builder.build().toByteArray());
                }
                
                response.setSuccess(true);
                return response;
            } catch (Exception e) {
                logger.error("Could not process maintenance message", e);
                MaintenanceResponse response = new MaintenanceResponse();
                response.setSuccess(false);
                return response;
            }
        }

        private void processCollectorStatus(String customerId, String collectorId) throws Exception {
            String statusKey = SaasKeyValKeys.getKeyForCollectorStatus(customerId, collectorId);
            String statusVal = Long.toString(Clock.instance().getCurrentTimeMillis());
            keyValueStore.set(Integer.parseInt(customerId), statusKey, statusVal, Long.MAX_VALUE).get();
            logger.info("Collector status set. Key: {}, Value: {}", statusKey, statusVal);
        }

        @VisibleForTesting
        void processDPHealthStatus(DPHealthStatus dpHealthStatus) throws Exception {
            String customerId = String.valueOf(dpHealthStatus.getDpId().getCustomerId());
            String dpStatusKey = SaasKeyValKeys
                .getKeyForDataProviderCollectionStatus(customerId, dpHealthStatus.getDpId().getDataProviderIdentifier());
            keyValueStore.set(Integer.parseInt(customerId), dpStatusKey,
                DPConnectionConfigUtils.serializeForDB(dpHealthStatus), Long.MAX_VALUE).get();

            /*
             * If exists, store flow reporter's health statuses.
             */
            if (null != dpHealthStatus.getCustomStatus()) {
                storeFlowReporterStatuses(dpHealthStatus.getDpId(), dpHealthStatus.getCustomStatus());
            }
            logger.info("DP collection status set. Key: {}, Value: {}, customerId {}",
                dpStatusKey, dpHealthStatus, customerId);
        }

    }
}
