package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.SaasListener.config.infra.NetFlowReporterStorageService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.audit.service.AuditLogService;
import com.pelvanix.collector.config.protobufs.AddDataProviderMessage;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.SynchronizeDataProvidersMessage;
import com.pelvanix.common.Clock;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.ExternalServers;
import com.pelvanix.common.Lease;
import com.pelvanix.common.ProxyConfig;
import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.SystemPolicy;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.URLPair;
import com.pelvanix.components.locks.IInterProcessLeaseManager;
import com.pelvanix.crypto.CommonCrypt;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.saasrpc.interfaces.PairingResponse;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.versioncontrol.TelemetryStatus;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.CustomerStateFacade;
import com.pelvanix.storage.config.LicenseEditionCache;
import com.pelvanix.storage.config.PolicyManager;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.arkin.licensing.data.CustomerState;
import net.arkin.licensing.data.Edition;
import net.arkin.licensing.data.EditionList;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration>
{
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);

    /** The config store for reading and writing configuration. */
    private static ConfigStore configStore;
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ConfigStore.CustomerStore customerStore;
    private static IInterProcessLeaseManager leaseManager;

    private static final String deploymentId = CommonUtils.getDIDFromSystemProperties();

    private static PolicyManager policyManager;

    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;

    private static NetFlowReporterStorageService netFlowReporterStorageService;

    private static AuditLogService auditLogService;

    public static class ServiceImpl implements
            SaasToCollectorCommunication.Iface,
            CollectorToSaasCommunication.Iface,
            RestToSaasCommunication.Iface,
            SaasToCollectorDataLink.Iface,
            GenericSaasService.Iface,
            SaasMessageSender
    {
        private static final Lock registerLock = new ReentrantLock();

        // Issued Commands and requests to be dispatched
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch = new ConcurrentHashMap<>();

        private void storeFlowReporterStatuses(DataProviderIdentifier dataProviderIdentifier,
                                               ByteString customFlowStatus)
                throws Exception
        {
            int customerId = dataProviderIdentifier.getCustomerId();
            String dpId = dataProviderIdentifier.getDataProviderIdentifier();
            // store flow dps statuses
            if (null != customFlowStatus) {
                FlowDPStatuses flowDPStatuses = null;
                try {
                    flowDPStatuses = FlowDPStatuses.parseFrom(customFlowStatus);
                } catch (InvalidProtocolBufferException e) {
                    logger.error("failed to fetch flow dp status for dpId : {}", dpId, e);
                }

                if (null != flowDPStatuses && NullOrEmpty.isFalse(flowDPStatuses.getStatusList())) {
                    if (dpId.startsWith(SupportedDataSourceEnum.FLOWVDS.name())) {
                        // for flow vds instance -- store flow vds key (flow vds key - > flow vds dp status)
                        for (FlowDPStatuses.FlowDPStatus flowDPStatus : flowDPStatuses.getStatusList()) {
                            keyValueStore.set(customerId, SaasKeyValKeys.getFlowDPStatusKey(flowDPStatus.getDpId()),
                                    DPConnectionConfigUtils.serializeForDB(
                                            FlowDPStatuses.newBuilder().addStatus(flowDPStatus).build()),
                                    Long.MAX_VALUE).get();
                        }
                    } else {
                        // for flow physical -- store custom flow dp statuses(flow physical key -> list of flow vds statuses)
                        String key = SaasKeyValKeys.getFlowDPStatusKey(dpId);
                        keyValueStore.set(customerId, key,
                                DPConnectionConfigUtils.serializeForDB(flowDPStatuses), Long.MAX_VALUE).get();
                        if (dpId.startsWith(SupportedDataSourceEnum.FLOWPHYSICAL.name())) {
                            Reference flowDsRef = ModelUtils.createRef(customerId, dpId,
                                    ObjectType.FLOW_DATA_SOURCE, configStore);
                            netFlowReporterStorageService.changeNetFlowReporterByFlowStatus(customerId, flowDPStatuses,
                                    flowDsRef);
                        }
                    }
                }
            }
        }

        /**
         * Called from a Collector to indicate that it is requesting a full sync of all data providers.
         *
         * @param collectorId The collector UUID.
         * @return The synchronize response.
         */
        @Override
        public BinaryResponse synchronize(String customerId, String collectorId, String hmac)
        {
            logger.info("synchronize({}, {}, {})", customerId, collectorId, hmac);
            if (null == customerId || null == collectorId || null == hmac) {
                return new BinaryResponse(hmac, null);
            }
            if (!validateMessage(customerId, hmac, collectorId, "vRNI".getBytes())) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ",
                        customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }

            try {
                logger.info("Received synchronize request for customer: {}, collector: {}", customerId, collectorId);
                CollectorObject collectorObject = getCollectorObject(customerId, collectorId, "saastocollectorservlet");
                resetIssuedStatus(collectorObject, mCommandsToDispatch, mIssuedCommandRequests);
                SynchronizeDataProvidersMessage.Builder builder = SynchronizeDataProvidersMessage.newBuilder();

                List<AddDataProviderMessage> addDataProviderMessages =
                        createDataProviderSynchronizationMessage(customerId, collectorId);
                builder.addAllDataProviders(addDataProviderMessages);

                logger.info("Done synchronize request for customer: {}, collector: {}, DP count {}",
                        customerId, collectorId, addDataProviderMessages.size());
                final ByteBuffer message = ByteBuffer.wrap(builder.build().toByteArray());

                byte[] messageArray = null != message ? message.array() : null;
                String genHmac = SaasRpcUtils
                        .generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId), messageArray);

                return new BinaryResponse(genHmac, message);
            }
            catch (Exception e) {
                logger.error("Exception in synchronize for customer: {}, collector: {}", customerId, collectorId, e);
                throw new RuntimeException(e);
            }
        }

        private ProxyConfig.Builder getProxyConfigObject(String customerId)
        {
            ProxyConfig.Builder builder = ProxyConfig.newBuilder();
            builder.setDeploymentId(CommonUtils.getDIDFromSystemProperties());
            builder.setOwnerId(customerId);
            int cid = Integer.parseInt(customerId);
            try {
                String urlsJson = keyValueStore.get(0, CommonUtils.getKeyForUrls()).get();
                if (NullOrEmpty.isFalse(urlsJson, true)) {
                    URLPair urlPair = (URLPair) CommonUtils.parseObjectFromJson(urlsJson);
                    String tenantUrl = urlPair.getTenantUrl(cid);
                    if (null != tenantUrl) {
                        builder.setPlatformAddress(tenantUrl);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed getting url pair", e);
            }

            // the tenant counts as deleted only when it is deleted and flagged as deleted externally
            boolean tenantDeleted = false;
            try {
                CustomerStateFacade customerStateFacade = customerStore.getCustomerState(cid).get();
                String tenantDeletedExternallyState =
                        keyValueStore.get(0, SaasKeyValKeys.getTenantDeletedStateKey(customerId)).get();
                if (customerStateFacade != null && NullOrEmpty.isFalse(tenantDeletedExternallyState)
                        && customerStateFacade.getState() == CustomerState.DELETED
                        && Boolean.parseBoolean(tenantDeletedExternallyState)) {
                    tenantDeleted = true;
                }
            } catch (Exception e) {
                logger.error("Failed getting tenant state");
            }
            builder.setPolicy(policyManager.getTenantPolicy(Integer.parseInt(customerId)));
            builder.setSystemPolicy(getSystemPolicy(tenantDeleted));

            try {
                String ext = keyValueStore.get(0, CommonUtils.getExternalServersKey()).get();
                if (NullOrEmpty.isFalse(ext, true)) {
                    ExternalServers.Builder extBuilder = ExternalServers.newBuilder()
                            .mergeFrom(java.util.Base64.getDecoder().decode(ext));
                    builder.setExternalServers(extBuilder);
                }
            } catch (Exception e) {
                logger.error("Failed getting external servers configuration", e);
            }

            if (CommonUtils.getDeploymentType() == DeploymentType.onprem) {
                try {
                    if (!CommonUtils.isPlatformCluster()) {
                        builder.addPlatformBuilder().setIpAddress(CommonUtils.getLocalIPv4Address())
                                .setHostname("cloudservice-host");
                    } else {
                        String platformClusterHostNames = CommonUtils.getPlatformClusterHostNames();
                        if (NullOrEmpty.isFalse(platformClusterHostNames)) {
                            for (String platform : platformClusterHostNames.split(",")) {
                                builder.addPlatformBuilder().setIpAddress(CommonUtils.resolveIP(platform))
                                        .setHostname(platform);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed getting platform set info", e);
                }
                try {
                    List<Edition> editions = LicenseEditionCache.getInstance(configStore).getEditions(cid);
                    builder.setLicenseEditions(EditionList.newBuilder().addAllEditions(editions));
                } catch (Exception e) {
                    logger.error("Failed setting license editions in maintenance message", e);
                }
            }
            return builder;
        }

        private SystemPolicy.Builder getSystemPolicy(boolean tenantDeleted)
        {
            Map<String, String> envMap = CommonUtils.getMetricTags();
            SystemPolicy.Builder systemPolicy = SystemPolicy.newBuilder()
                    .setReporters(CommonUtils.isReportingEnabled())
                    .setEnvironment(envMap.get("env"))
                    .setSetupName(envMap.get("setup"))
                    .setTenantDeleted(tenantDeleted);
            try {
                String did = CommonUtils.getDIDFromSystemProperties();
                boolean tunnelEnabled = false;
                boolean reportersEnabled = false;
                if (CommonUtils.isPlatformCluster()) {
                    // tunnel and telemetry are enabled if any platform node has them enabled
                    int i = 0;
                    for (String nodeId : getPlatformIdList()) {
                        if (!tunnelEnabled) {
                            tunnelEnabled = SaasUtilities.isTunnelEnabled(nodeId, did, keyValueStore);
                        }
                        if (!reportersEnabled) {
                            String text = keyValueStore.get(0, CommonUtils.getStatusKey(deploymentId, nodeId,
                                    TelemetryStatus.class.getSimpleName())).get();
                            if (NullOrEmpty.isTrue(text, true)) {
                                continue;
                            }
                            TelemetryStatus.Builder telemetry = TelemetryStatus.newBuilder()
                                    .mergeFrom(java.util.Base64.getDecoder().decode(text));
                            if (i == 0) {
                                if (telemetry.hasEnvironment()) {
                                    systemPolicy.setEnvironment(telemetry.getEnvironment());
                                }
                                if (telemetry.hasSetupName()) {
                                    systemPolicy.setSetupName(telemetry.getSetupName());
                                }
                                if (telemetry.hasEnabled()) {
                                    systemPolicy.setReporters(telemetry.getEnabled());
                                }
                            }
                            if (telemetry.hasEnabled() && telemetry.getEnabled()) {
                                logger.info("Telemetry found to be enabled on platform node with instance id: {}",
                                        nodeId);
                                reportersEnabled = true;
                            }
                        }
                        i++;
                    }
                    systemPolicy.setReporters(reportersEnabled);
                } else {
                    tunnelEnabled = SaasUtilities.isTunnelEnabled(CommonUtils.getIIDFromSystemProperties(), did,
                            keyValueStore);
                }
                systemPolicy.setTunnelEnabled(tunnelEnabled);
                systemPolicy.setVeriflowEnabled(DeploymentUtils.isVeriflowEnabled());
            } catch (Exception e) {
                logger.error("Failed to construct system policy according to cluster configuration", e);
            }
            return systemPolicy;
        }

        private static String getProxyKeyKey(String customerId)
        {
            return String.format("%s:ProxyKey", customerId);
        }

        public PairingResponse registerCollector(String customerId, ByteBuffer message)
        {
            int cid = Integer.parseInt(customerId);
            PairingResponse pairingResponse = new PairingResponse();
            pairingResponse.setSuccess(false);
            Lease lease = null;
            AuditEventDTO.Builder auditEventBuilder = AuditEventDTO.newBuilder();
            String nodeId = null;
            long now = Clock.instance().getCurrentTimeMillis();
            try
            {
                // Having a lock will effectively eliminate the local race condition,
                //while the lease will be used to prevent cross-platform race condition.
                registerLock.lock();

                nodeId = decodeAndGetNodeId(customerId,message);
                // if the collector secret already exists, this is a retry from the proxy: return the stored secret
                if (NullOrEmpty.isFalse(nodeId)) {
                    String storedHmacSharedSecret = getCollectorSecretKey(customerId, nodeId);
                    if (NullOrEmpty.isFalse(storedHmacSharedSecret))
                    {
                        logger.info("Collector id {} already registered. Returning shared secret.", nodeId);
                        pairingResponse.setHmacSharedSecret(storedHmacSharedSecret);
                        pairingResponse.setSuccess(true);
                        return pairingResponse;
                    }
                }
                String proxyKeyStrPayload = keyValueStore.get(cid, getProxyKeyKey(customerId)).get();
                if (NullOrEmpty.isFalse(proxyKeyStrPayload,true)) {
                    String[] tokens = proxyKeyStrPayload.split(":",2);
                    String proxyKeyStr = tokens[0];
                    String sharedSecret = tokens[1];
                    logger.debug("Decoding RegisterPayload");
                    ProxyRegisterPayload proxyRegisterPayload = ProvisioningUtils.decodeProxyRegisterPayload(message.array(),sharedSecret);
                    nodeId = proxyRegisterPayload.getNodeId();
                    // obtain lease before any changes in the system; it is released once these steps are done
                    lease = acquireLease(customerId,nodeId);
                    if (null == lease) {
                       logger.error("Failed to get lease, returning failed response.");
                       pairingResponse.setSuccess(false);
                       pairingResponse.setMsg("Other platform is already registering this collector, please try again");
                       return pairingResponse;
                    }

                    NodeInfo nodeInfo = new NodeInfo();
                    nodeInfo.setRegisteredTimestamp(now);
                    nodeInfo.setNodeId(nodeId);
                    nodeInfo.setCustomerId(customerId);
                    nodeInfo.setNodeType(NodeType.PROXY_VM);
                    nodeInfo.setIpAddress(proxyRegisterPayload.getNodeIpAddress());
                    logger.info("Registering proxy node id {}, ip {}, customerId {}",
                            nodeId, proxyRegisterPayload.getNodeIpAddress(), customerId);
                    // insert node id and certs
                    nodeStorageAdaptor.saveNode(cid, nodeInfo , Clock.instance().getCurrentTimeMillis());
                    keyValueStore.set(cid, SaasKeyValKeys.getKeyForCertificate(customerId,nodeId),
                            proxyRegisterPayload.getProxyPublicKey(), Long.MAX_VALUE).get();
                    // generate shared secret for collector and proxy interaction
                    String hmacSharedSecret = CommonCrypt.generateSharedSecret();
                    keyValueStore.set(cid, SaasKeyValKeys.getKeyForCollectorSecret(customerId,nodeId), hmacSharedSecret, Long.MAX_VALUE).get();
                    pairingResponse.setHmacSharedSecret(hmacSharedSecret);
                    if (changeCollectorIdList(customerId, nodeId, true)) {
                        setProxyPairingSecret(customerId, sharedSecret, nodeId);
                    } else {
                        // change has already been done
                        logger.warn("Collector already registered");
                    }
                    keyValueStore.delete(cid,getProxyKeyKey(customerId)).get();

                    // paired
                    pairingResponse.setSuccess(true);
                } else {
                    pairingResponse.setMsg("Unknown ProxyKey");
                }
            } catch (Exception e) {
                logger.error("Failed to register collector", e);
                AuditEventDTO auditEvent = auditEventBuilder.setTimestamp(now)
                        .setUserName("NA")
                        .setIpAddress("-")
                        .setEntity("Collector")
                        .addAllEntityId(Collections.singletonList(nodeId))
                        .setOperation("ADD")
                        .setResponseMessage("FAILED").build();
                auditLogService.audit(Integer.parseInt(customerId),auditEvent,null);
                pairingResponse.setMsg("Collector register failed, please consult sys admin");
            } finally {
                registerLock.unlock();
                if (lease != null) {
                    try {
                        leaseManager.release(lease);
                    } catch (Exception e) { // an unreleased lease times out, so just log here
                        logger.error("Failed ro release lease", e);
                    }
                }
            }
            logger.info("Pairing response isSuccess={}",pairingResponse.isSuccess());

            // log audit event
            try {
                if (pairingResponse.isSuccess()) {
                    AuditEventDTO auditEventDTO = auditEventBuilder.setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setUserName("NA")
                            .setIpAddress("-")
                            .setEntity("Collector")
                            .addAllEntityId(Collections.singletonList(nodeId))
                            .setOperation("ADD")
                            .setResponseMessage("SUCCESS").build();
                    auditLogService.audit(Integer.parseInt(customerId),auditEventDTO,null).get(1, TimeUnit.MINUTES);
                } else {
                    AuditEventDTO auditEventDTO = auditEventBuilder.setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setUserName("NA")
                            .setIpAddress("-")
                            .setEntity("Collector")
                            .addAllEntityId(Collections.singletonList(nodeId))
                            .setOperation("ADD")
                            .setResponseMessage("FAILED").build();
                    auditLogService.audit(Integer.parseInt(customerId),auditEventDTO,null).get(1, TimeUnit.MINUTES);

                }
            } catch (Exception e) {
                logger.error("error to log audit event for collector pairing {} ", e);
            }

            return pairingResponse;
        }

        private Lease acquireLease(String customerId, String nodeId)
        {
            try {
                return leaseManager.acquire(CommonUtils.getIIDFromSystemProperties(),
                        SaasKeyValKeys.getCollectorLeaseKey(customerId, nodeId));
            } catch (Exception e) {
                logger.error("Failed acquiring lease", e);
                return null;
            }
        }
    }
}
