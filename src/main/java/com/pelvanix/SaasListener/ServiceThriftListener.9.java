package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.InfraChangeEventsPublisher;
import com.pelvanix.SaasListener.config.infra.SystemService;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.common.Clock;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.ScriptUtils;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.protobufs.ProxyNotificationRequest;
import com.pelvanix.model.protobufs.SnmpTrapRequest;
import com.pelvanix.model.protobufs.SyslogMessageRequest;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.OnlineUpgradeResult;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.Result;
import com.pelvanix.saasrpc.interfaces.ResultList;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportTunnelResult;
import com.pelvanix.saasrpc.interfaces.SystemInfo;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeState;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelState;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeServerReachabilityStatus;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceImpl reads the static fields below, so they must be set before it serves any call.
 */
public class ServiceThriftListener extends Application<ServiceConfiguration> {
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." +
            ServiceThriftListener.class);

    private static ConfigStore.KeyValueStore keyValueStore;

    /**
     * Compared against each collector's stored endpoint to pick the collectors served by this
     * host.
     */
    private static String saasToCollectorEndPointHost;

    @VisibleForTesting
    static CustomerIdService customerIdService;

    private static SystemService niSystemService;

    private static boolean isPlatformRegistered;

    private static InfraChangeEventsPublisher changeEventsPublisher;

    @VisibleForTesting
    static FlowStatsService flowStatsService;

    public static class ServiceImpl implements
                SaasToCollectorCommunication.Iface,
                CollectorToSaasCommunication.Iface,
                RestToSaasCommunication.Iface,
                SaasToCollectorDataLink.Iface,
                GenericSaasService.Iface,
                SaasMessageSender {

        /**
         * Returns the owned and shared collectors of the customer that map to this host;
         * duplicates collapse in the set, and the result is empty when none match.
         */
        private Set<String> getCollectorIdsMappedToLocalSaaS(int customerId)
                throws Exception {
            Set<String> retVal = new HashSet<>();
            List<String> allCollectorIdsForCustomer =
                    SaasUtilities.getSharedAndOwnedProxiesForCustomer(String.valueOf
                            (customerId), keyValueStore);
            for (String collectorId : allCollectorIdsForCustomer) {
                String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping
                        (String.valueOf(customerId), collectorId);
                String endpointAddress = (String) keyValueStore.get
                        (customerId, key).get();


                // Only collectors whose stored endpoint equals this host's endpoint are kept.
                // Objects.equals treats two nulls as equal and one null as different, so a missing
                // mapping never matches a set host.
                if (Objects.equals(saasToCollectorEndPointHost, endpointAddress)) {
                    retVal.add(collectorId);
                } else {
                    logger.info("saasToCollectorEndPointHost:{} Discarding:{} ",
                            saasToCollectorEndPointHost, endpointAddress);
                }
            }

            logger.info("cid:{} saasToCollectorEndPointHost:{} collectorIds:{} ",
                    customerId, saasToCollectorEndPointHost, retVal);

            return retVal;

        }

        private void updateStatusForSupportTunnel(
                String nodeId,
                SupportTunnelResult result) {
            long now = Clock.instance().getCurrentTimeMillis();
            SupportTunnelStatus.Builder builder = SupportTunnelStatus.newBuilder();
            SupportServerReachabilityStatus.Builder statusBuilder =
                SupportServerReachabilityStatus.newBuilder();
            statusBuilder.setTimestamp(now);
            // Reachability is always stored as false here. Only the tunnel state is recorded, and
            // the message is a key of the same form as the I18nUtil keys below rather than display
            // text.
            statusBuilder.setReachable(false);
            // Only a FAILED code maps to the Failed state; any other code, SUCCEEDED included, is
            // mapped from isRunning alone.
            if (result.getErrorCode() == ERROR_CODE.FAILED.getValue()) {
                statusBuilder.setErrorMessage(result.getErrorDetails());
                builder.setState(SupportTunnelState.Failed);
            } else {
                builder.setState(result.isRunning() ? SupportTunnelState.On : SupportTunnelState.Off);
                statusBuilder.setErrorMessage(
                        "com.pelvanix.SaasListener.ServiceThriftListener.waitingForConnection");
            }
            builder.setTimestamp(now);
            statusBuilder.setSupportTunnelStatus(builder);

            // The entry is written for customer 0, not the caller's customer, as Base64 text of
            // the protobuf bytes, with the largest long as the last argument.
            keyValueStore.set(
                0,
                SaasKeyValKeys.getSupportTunnelStatusKey(
                            nodeId,
                            CommonUtils.getDIDFromSystemProperties()),
                java.util.Base64.getEncoder().encodeToString(statusBuilder.build().toByteArray()),
                Long.MAX_VALUE);
        }

        /**
         * The status is written after every attempt, failed ones included, so the stored entry
         * always reflects the latest enable or disable call.
         */
        public SupportTunnelResult enableSupportTunnel(
            String customerId,
            String nodeId) {
            SupportTunnelResult result = enableSupportTunnelInternal(customerId, nodeId);
            updateStatusForSupportTunnel(nodeId, result);
            return result;
        }

        private SupportTunnelResult enableSupportTunnelInternal(
            String customerId,
            String nodeId) {
            logger.info("Enabling support tunnel for customerId {} nodeId {}", customerId, nodeId);

            // Only the local node is handled by running a script on this host; every other node is
            // reached with a message instead.
            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/enable-support-tunnel.sh");
                    // Exit code 0 is taken as running; any other exit code gives FAILED with empty
                    // details.
                    boolean running = (ret == 0);
                    SupportTunnelResult result = new SupportTunnelResult(
                        running ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(running);
                    logger.info(result.toString());
                    return result;
                } catch (Exception e) {
                    logger.error("Fail to enable support tunnel for cid {} nodeId {}",
                                    customerId, nodeId, e);
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedEnablingSupportTunnelFor",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.ENABLE_SUPPORT_TUNNEL);
        }

        public SupportTunnelResult disableSupportTunnel(
            String customerId,
            String nodeId) {
            SupportTunnelResult result = disableSupportTunnelInternal(customerId, nodeId);
            updateStatusForSupportTunnel(nodeId, result);
            return result;
        }

        private SupportTunnelResult disableSupportTunnelInternal(
            String customerId,
            String nodeId) {
            logger.info("Disabling support tunnel for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/disable-support-tunnel.sh");
                    // For disable, exit code 0 means the tunnel stopped, so the running flag is
                    // the inverse of success.
                    boolean notRunning = (ret == 0);
                    SupportTunnelResult result = new SupportTunnelResult(
                        notRunning ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(!notRunning);
                    return result;
                } catch (Exception e) {
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedDisablingSupportTunnelFor",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.DISABLE_SUPPORT_TUNNEL);
        }

        public SupportTunnelResult checkSupportTunnel(
            String customerId,
            String nodeId) {
            logger.info("Checking support tunnel for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    int ret = ScriptUtils.runScript(
                        "/home/ubuntu/build-target/tunnel/check-support-tunnel.sh");
                    boolean running = (ret == 0);
                    // The check reports SUCCEEDED whenever the script ran; its exit code only sets
                    // the running flag, so a nonzero exit reads as Off rather than as an error.
                    // Unlike enable and disable, checking never writes the stored status.
                    SupportTunnelResult result = new SupportTunnelResult(
                        ERROR_CODE.SUCCEEDED.getValue(),
                        "");
                    result.setRunning(running);
                    logger.info("SupportTunnelResult: {}", result.toString());
                    return result;
                } catch (Exception e) {
                    logger.error("Fail to check support tunnel status for cid {} nodeId {}",
                                    customerId, nodeId, e);
                    return new SupportTunnelResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedCheckingSupportTunnelStatus",
                                new Object[]{nodeId}));
                }
            }

            return sendSupportTunnelMessage(customerId, nodeId,
                                            SaasIncomingMessageType.CHECK_SUPPORT_TUNNEL);
        }

        /**
         * Same layout as the support tunnel status: reachability false, state taken from the
         * result, written for customer 0.
         */
        private void updateStatusForOnlineUpgrade(
                String nodeId,
                OnlineUpgradeResult result) {
            long now = Clock.instance().getCurrentTimeMillis();
            OnlineUpgradeStatus.Builder builder = OnlineUpgradeStatus.newBuilder();
            UpgradeServerReachabilityStatus.Builder statusBuilder =
                UpgradeServerReachabilityStatus.newBuilder();
            statusBuilder.setTimestamp(now);
            statusBuilder.setReachable(false);
            if (result.getErrorCode() == ERROR_CODE.FAILED.getValue()) {
                statusBuilder.setErrorMessage(result.getErrorDetails());
                builder.setState(OnlineUpgradeState.U_Failed);
            } else {
                builder.setState(result.isRunning() ? OnlineUpgradeState.U_On : OnlineUpgradeState.U_Off);
                statusBuilder.setErrorMessage(
                        "com.pelvanix.SaasListener.ServiceThriftListener.waitingForConnection");
            }
            builder.setTimestamp(now);
            statusBuilder.setOnlineUpgradeStatus(builder);

            // The key combines the DID from system properties, the node id and the status class's
            // simple name, so each node keeps one upgrade status entry.
            keyValueStore.set(
                0,
                CommonUtils.getStatusKey(
                            CommonUtils.getDIDFromSystemProperties(),
                            nodeId,
                            UpgradeServerReachabilityStatus.class.getSimpleName()),
                java.util.Base64.getEncoder().encodeToString(statusBuilder.build().toByteArray()),
                Long.MAX_VALUE);
        }

        /**
         * The status is stored after every attempt, failed ones included.
         */
        public OnlineUpgradeResult enableOnlineUpgrade(String customerId, String nodeId)
                                                    throws TException {
            OnlineUpgradeResult result = enableOnlineUpgradeInternal(customerId, nodeId);
            updateStatusForOnlineUpgrade(nodeId, result);
            return result;
        }

        private OnlineUpgradeResult enableOnlineUpgradeInternal(String customerId, String nodeId) {
            logger.info("Enabling online upgrade for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    // Online upgrade is switched on by creating a marker file; the exit code of
                    // touch decides both the code and the running flag.
                    int ret = ScriptUtils.runCommand(
                        "touch /home/ubuntu/build-target/deployment/.enableOnlineUpgrade");
                    boolean running = (ret == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        running ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(running);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedEnablingOnlineUpgradeFor",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.ENABLE_ONLINE_UPGRADE);
        }

        public OnlineUpgradeResult disableOnlineUpgrade(String customerId, String nodeId)
                                                        throws TException {
            OnlineUpgradeResult result = disableOnlineUpgradeInternal(customerId, nodeId);
            updateStatusForOnlineUpgrade(nodeId, result);
            return result;
        }

        private OnlineUpgradeResult disableOnlineUpgradeInternal(String customerId, String nodeId) {
            logger.info("Disabling online upgrade for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    // rm -f exits 0 even when the marker file is already gone, so disabling twice
                    // still reports SUCCEEDED.
                    int ret = ScriptUtils.runCommand(
                        "rm -f /home/ubuntu/build-target/deployment/.enableOnlineUpgrade");
                    boolean notRunning = (ret == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        notRunning ? ERROR_CODE.SUCCEEDED.getValue() : ERROR_CODE.FAILED.getValue(),
                        "");
                    result.setRunning(!notRunning);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedDisablingOnlineUpgradeFor",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.DISABLE_ONLINE_UPGRADE);
        }

        public OnlineUpgradeResult checkOnlineUpgrade(String customerId, String nodeId) {
            logger.info("Checking online upgrade for customerId {} nodeId {}", customerId, nodeId);

            if (isLocalNodeId(nodeId)) {
                try {
                    // The node counts as running only when a line of appliance.status contains
                    // both "Upgrade" and "Passed". The pipeline's exit code is the last grep's, so
                    // no match or a missing file reports not running with SUCCEEDED, not FAILED.
                    boolean running = (ScriptUtils.runCommand(
                                         "grep Upgrade /home/ubuntu/build-target/deployment/appliance.status|grep Passed") == 0);
                    OnlineUpgradeResult result = new OnlineUpgradeResult(
                        ERROR_CODE.SUCCEEDED.getValue(), "");
                    result.setRunning(running);
                    return result;
                } catch (Exception e) {
                    return new OnlineUpgradeResult(
                        ERROR_CODE.FAILED.getValue(),
                        I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.failedCheckingOnlineUpgradeStatus",
                                new Object[]{nodeId}));
                }
            }

            return sendOnlineUpgradeMessage(customerId, nodeId,
                                            SaasIncomingMessageType.CHECK_ONLINE_UPGRADE);
        }

        /**
         * Passes the manifest through unchanged; no local-node shortcut applies here.
         */
        public Result sendUpgradeTargetManifest(
                String customerId,
                String nodeId,
                ByteBuffer manifest) {
            return sendUpgradeTargetManifestMessage(customerId, nodeId, manifest);
        }

        public SystemInfo getSystemInfo(int customerId) throws TException {
            SystemInfo systemInfo = new SystemInfo();

            // The node list is fetched before the try block, so its failures are not wrapped in
            // the message below.
            List<NodeInfo> nodeInfoList = getNodesInfo(String.valueOf(customerId)).
                    getNodesInfoList();

            systemInfo.setNodesInfoList(nodeInfoList);

            try {
                NISystem niSystem = niSystemService.getNISystem(Clock.instance()
                    .getCurrentTimeMillis());
                // Without a system at this time, model key and flow count stay unset while the
                // node list is still returned.
                if (null != niSystem){
                    systemInfo.setModelKey(niSystem.getModelKey().getKey());
                    systemInfo.setFlowCount(flowStatsService
                        .getTenantFlowCount(customerId)
                        .intValue());
                }
            } catch (Exception e) {
                logger.error("unable to fetch system info from config store");
                // Any failure becomes a TException, so the caller gets an error instead of partial
                // system info.
                throw new TException("unable to fetch system info from config store", e);
            }
            return systemInfo;
        }

        public Result createTenantSystem(int customerId) {
            try {
                niSystemService.getOrCreateTenantSystem(customerId,
                                            Clock.instance().getCurrentTimeMillis());
                // Change events are published only after the tenant system was created or found;
                // if either step throws, the exception message is returned as a FAILED result.
                changeEventsPublisher.publishChangeSDMs();
            } catch (Exception e) {
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }

            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        public Result deleteTenantSystem(int customerId) {
            try {
                // Deleting publishes no change event, unlike creating.
                niSystemService.deleteNITenantSystem(customerId,
                                    Clock.instance().getCurrentTimeMillis());
            } catch (Exception e) {
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        public Result createPlatformNode() {
            // When the flag is already set, this returns SUCCEEDED without registering again.
            if (!isPlatformRegistered) {
                // The platform is registered under the super tenant's id, whatever the caller is.
                int platformOwner = customerIdService.getSuperTenantId();
                try {
                    registerPlatform(platformOwner);
                } catch (UnknownHostException e) {
                    // Only an unknown host is reported, as UNKNOWN_HOST with the exception
                    // message.
                    return new Result(ERROR_CODE.UNKNOWN_HOST.getValue(), e.getMessage());
                }
            }
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        /**
         * SNMP traps and syslogs go out in separate requests even when they share a key, so one
         * key can yield two results. A request with neither returns an empty list.
         */
        @Override
        public ResultList sendNotifications
            (String customerId,
            ByteBuffer proxyNotificationRequestBuffer) {
            ProxyNotificationRequest request;
            try {
                // If parsing fails, nothing is sent and the list holds a single
                // FAILED_SENDING_NOTIFICATIONS result.
                request = ProxyNotificationRequest.parseFrom(
                    proxyNotificationRequestBuffer.array());
            } catch (InvalidProtocolBufferException e) {
                logger.error("Failed parsing request. reason:{}", e.getUnfinishedMessage());
                return new ResultList(Lists.newArrayList(
                    new Result(ERROR_CODE.FAILED_SENDING_NOTIFICATIONS.getValue(),
                            "com.pelvanix.SaasListener.ServiceThriftListener.failedParsingRequest")));
            }
            logger.info("DEBUG: Processing: {}",
                TextFormat.printToString(request));
            List<Result> results = Lists.newArrayList();
            // Group SNMP traps and syslogs by IID and send each group separately
            if (request.getSnmpTrapsCount() > 0) {
                logger.info("Processing SNMP Traps");
                // Multimaps.index keeps input order inside each group and throws if the key
                // function returns null, which would end the whole call instead of one group.
                Multimap<String, SnmpTrapRequest> iidToSNMPTraps
                        = Multimaps.index(request.getSnmpTrapsList(),
                                item -> _lambda$sendNotifications$10(item));

                logger.info("DEBUG: Produced map: {}", iidToSNMPTraps);

                // A failing group is logged and left out of the results, so the list can be
                // shorter than the number of groups.
                iidToSNMPTraps.asMap()
                        .forEach((iid, traps) -> {
                            try {
                                ProxyNotificationRequest snmpRequest =
                                        ProxyNotificationRequest.newBuilder()
                                        .addAllSnmpTraps(traps)
                                        .build();
                                // Send out SNMP traps for a specific IID
                                results.add(sendNotificationInternal(customerId, iid,
                                        snmpRequest));
                            } catch (Exception e) {
                                logger.error("Failed sending notifications to {}, reason:{}", iid,
                                        e.getMessage());
                            }
                        });
            }
            if (request.getSyslogsCount() > 0) {
                logger.info("Processing Syslog Messages");
                Multimap<String, SyslogMessageRequest> iidToSyslogs
                        = Multimaps.index(request.getSyslogsList(),
                                item -> _lambda$sendNotifications$12(item));
                logger.info("DEBUG: Produced map: {}", iidToSyslogs);
                // Send out syslog messages for a specific IID
                iidToSyslogs.asMap()
                        .forEach((iid, messages) -> {
                            try {
                                ProxyNotificationRequest snmpRequest =
                                        ProxyNotificationRequest.newBuilder()
                                                .addAllSyslogs(messages)
                                                .build();
                                results.add(sendNotificationInternal(customerId, iid, snmpRequest));
                            } catch (Exception e) {
                                logger.error("Failed sending notifications to {}, reason:{}", iid,
                                        e.getMessage());
                            }
                        });
            }
            return new ResultList(results);
        }

    }
}
