package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessageType;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.SupportBundleRequest;
import com.pelvanix.common.Clock;
import com.pelvanix.common.OnlineUpgradeInfo;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.SupportTunnelInfo;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.ScriptUtils;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.protobufs.ProxyNotificationRequest;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.GetDataSourceListResult;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.OnlineUpgradeResult;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.Result;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportTunnelResult;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.supportrequest.Request;
import com.pelvanix.servicemgmt.supportrequest.SupportBundle;
import com.pelvanix.servicemgmt.supportrequest.SupportRequestStore;
import com.pelvanix.servicemgmt.supportrequest.SupportRequests;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import io.dropwizard.Application;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
    /**
     * The stores, executor and policy manager are static and shared by all ServiceImpl instances.
     */
    private static ConfigStore.KeyValueStore keyValueStore;
    private static SupportRequestStore supportRequestStore;
    private static ListeningExecutorService supportBundleExecutor;
    private static PolicyManager policyManager;

    /**
     * NodeStorageAdaptor is used to look up a collector's name and address when labelling
     * notification errors.
     */
    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;

    /**
     * One instance serves every Thrift interface listed here. It keeps the pending and issued
     * collector request maps used for support bundle dispatch.
     */
    public static class ServiceImpl implements SaasToCollectorCommunication.Iface,
            CollectorToSaasCommunication.Iface,
            RestToSaasCommunication.Iface,
            SaasToCollectorDataLink.Iface,
            GenericSaasService.Iface,
            SaasMessageSender {

        /**
         * Requests already sent to a collector, keyed by request id. The map is concurrent because
         * Thrift handlers and the bundle executor can use it at the same time.
         */
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        /**
         * Requests waiting to be picked up, one queue per collector.
         */
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch =
                new ConcurrentHashMap<>();

        private Result sendNotificationInternal(String customerId, String iid, ProxyNotificationRequest request) throws Exception {
            Set<String> collectorIds = getCollectorIds(customerId);
            // An unknown proxy id throws here instead of returning a NOT_FOUND result as the other
            // senders do.
            if (!collectorIds.contains(iid)) {
                throw new RuntimeException("Unknown proxy id:" + iid);
            }

            String requestId = UUID.randomUUID().toString();
            SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                    .setType(SaasIncomingMessageType.SEND_NOTIFICATIONS).
                            setPayload(ByteString.copyFrom(request.toByteArray()));
            SaasResponseMessage response = sendMessageToCollector(customerId, iid,
                    ByteBuffer.wrap(message.build().toByteArray()), true);
            // On failure, tag each error line with the collector's address and name.
            String errorDetails = response.getErrorDetails();
            if (response.getResultCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                // The node is looked up only on failure, and only to label the error text.
                NodeInfo collectorInfo = nodeStorageAdaptor.getNode(Integer.parseInt(customerId), iid, true, Clock.instance().getCurrentTimeMillis());
                if (collectorInfo != null) {
                    String nickName = collectorInfo.name;
                    String ipAddress = collectorInfo.ipAddress;
                    errorDetails = Joiner.on("\n").join(Stream.of(errorDetails.split("\n"))
                            .map(orig -> String.format("%s on Collector %s (%s)", orig, ipAddress, nickName))
                            .collect(Collectors.toList()));
                }
            }
            return new Result(response.getResultCode(), errorDetails);
        }

        private Result sendUpgradeTargetManifestMessage(String customerId, String nodeId, ByteBuffer manifest) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new Result(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String saasRequestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(saasRequestId)
                        .setType(SaasIncomingMessageType.SEND_UPGRADE_TARGET_MANIFEST)
                        .setPayload(ByteString.copyFrom(manifest));
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                // With no response, this returns a message key. A thrown exception instead returns
                // the raw exception message.
                if (response == null) {
                    return new Result(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener.ServiceThriftListener" +
                            ".failedToGetResponseFrom");
                }
                return new Result(response.getResultCode(), response.getErrorDetails());
            } catch (Exception e) {
                String message = String.format("Caught exception in sending upgrade target manifest for customerId %s nodeId %s", customerId, nodeId);
                logger.error(message, e);
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
        }

        /**
         * This returns SUCCEEDED as soon as the task is queued. The real outcome is written to the
         * support request store when the background task finishes.
         */
        public Result createSupportBundle(String customerId, String nodeId, String requestId, List<String>
                evictionRequestIds) {
            logger.info("Request support bundle for customerId {} requestId {} nodeId {}", customerId, requestId,
                    nodeId);
            // The bundle is built in the background; the caller gets an immediate result.
            supportBundleExecutor.submit(() -> {
                int cidInt = Integer.parseInt(customerId);
                String nodeType = isLocalNodeId(nodeId) ? "platform" : "proxy";

                // get maxfiles value from policy store
                SupportRequestStore.Policy policy = supportRequestStore.getPolicy(SupportRequests.Type.SUPPORT_BUNDLE);
                // maxFiles stays null when no policy exists, and null is passed through to
                // eviction and to the collector.
                Integer maxFiles = policy != null ? policy.getMaxRequests() : null;

                // An eviction failure is only logged, and bundle creation still goes ahead.
                try {
                    // evict local and published bundle files
                    ScriptUtils.evictLocalSupportBundles(nodeType, nodeId, evictionRequestIds, maxFiles);
                    ScriptUtils.evictPublishedSupportBundles(nodeType, nodeId, evictionRequestIds, maxFiles);
                } catch (Exception e) {
                    logger.error("Caught exception in evicting support bundles", e);
                }

                String msg = "";
                Request.Status status;
                try {
                    if (isLocalNodeId(nodeId)) {
                        String supportBundle = ScriptUtils.createSupportBundle(nodeType, nodeId, requestId,
                                ScriptUtils.getSupportBundleScriptTimeout(policyManager, cidInt));
                        if (supportBundle != null) {
                            ScriptUtils.publishSupportBundle(supportBundle);
                            status = Request.Status.DONE;
                        } else {
                            status = Request.Status.FAILED;
                            msg = "Error creating support bundle";
                        }
                    } else {
                        Result result = sendSupportBundleMessage(customerId, nodeId, requestId, maxFiles);
                        if (result.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
                            // This publishes the file that saveSupportBundle wrote for this
                            // request. Both build the name from nodeType, nodeId and requestId, so
                            // the two must stay in step.
                            ScriptUtils.publishSupportBundle(ScriptUtils.getSupportBundlePath(
                                    ScriptUtils.getSupportBundleFilename(nodeType, nodeId, requestId)));
                            status = Request.Status.DONE;
                        } else {
                            status = Request.Status.FAILED;
                            msg = result.getErrorDetails();
                        }
                    }
                } catch (Exception e) {
                    logger.error("Caught exception while creating support bundle", e);
                    status = Request.Status.FAILED;
                    msg = "Caught exception while creating support bundle";
                    // A failure during the midnight (UTC) hour may overlap a scheduled support bundle run
                    DateTime now = DateTime.now(DateTimeZone.UTC);
                    if (now.getHourOfDay() == 0) {
                        msg = "Caught exception while creating support bundle. Scheduled invocation may be " +
                                "in progress. Please retry after some time.";
                    }
                }
                try {
                    byte[] payload = null;

                    List<Request> sbRequests = supportRequestStore.getRequests(cidInt,
                            SupportRequests.Type.SUPPORT_BUNDLE);
                    Request.Status storedStatus = Request.Status.PENDING;
                    for (Request r : sbRequests) {
                        if (nodeId.equalsIgnoreCase(r.getNodeId()) && requestId.equalsIgnoreCase(r.getRequestId())) {
                            storedStatus = r.getStatus();
                            break;
                        }
                    }

                    // Only requests that are still pending get their status updated
                    if (storedStatus == Request.Status.PENDING) {
                        if (status == Request.Status.DONE) {
                            String url = String.format("%s", ScriptUtils.getSupportBundleFilename(nodeType, nodeId,
                                    requestId));
                            // The stored URL holds only the bundle file name, not the full path.
                            payload = SupportBundle.newBuilder().setUrl(url).build().toByteArray();
                        }

                        supportRequestStore.updateRequestStatus(cidInt,
                                SupportRequests.Type.SUPPORT_BUNDLE,
                                nodeId, requestId, status, msg, payload);
                    }
                } catch (Exception e) {
                    logger.error("Caught exception while updating request status", e);
                }
            });
            return new Result(ERROR_CODE.SUCCEEDED.getValue(), "");
        }

        public ERROR_CODE saveSupportBundle(String nodeId, String requestId, int offset, ByteBuffer log) {
            // Reject write offsets beyond 1 GiB.
            if (offset > 1024 * 1024 * 1024) {
                logger.error("Offset too big when trying to save log. nodeId {} requestId {} offset {}", nodeId,
                        requestId, offset);
                return ERROR_CODE.FAILED;
            }
            String nodeType = isLocalNodeId(nodeId) ? "platform" : "proxy";
            String bundleFilename = ScriptUtils.getSupportBundleFilename(nodeType, nodeId, requestId);
            // The name must be a single path component: not empty, not "." or "..", and with no
            // separator. This keeps the write inside the support bundle directory whatever nodeId
            // and requestId contain.
            if (!isPlainFileName(bundleFilename)) {
                logger.error("Invalid support bundle name when trying to save log. nodeId {} requestId {}", nodeId,
                        requestId);
                return ERROR_CODE.FAILED;
            }
            File supportBundle = new File(ScriptUtils.getSupportBundlePath(bundleFilename));

            logger.info("Saving support bundle to {} at offset {}", supportBundle.getAbsolutePath(), offset);
            RandomAccessFile raf = null;
            try {
                supportBundle.getParentFile().mkdirs();
                raf = new RandomAccessFile(supportBundle, "rw");
                // Chunks may arrive in any order; seeking to the offset lets each one land in
                // place, and a seek past the end grows the file.
                raf.seek(offset);
                raf.write(log.array());
                return ERROR_CODE.SUCCEEDED;
            } catch (Exception e) {
                // Runtime exceptions are rethrown as they are; checked ones are wrapped with the
                // target path. The finally block closes the file in both cases.
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException("Error saving support bundle to " + supportBundle.getAbsolutePath(), e);
            } finally {
                CommonUtils.closeQuietly(raf);
            }
        }

        private static boolean isPlainFileName(String name) {
            return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                    && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                    && new File(name).getName().equals(name);
        }

        private Result sendSupportBundleMessage(String customerId, String nodeId, String requestId, Integer maxFiles) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new Result(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String saasRequestId = UUID.randomUUID().toString();

                SupportBundleRequest.Builder bundleRequest = SupportBundleRequest.newBuilder().setNodeId(nodeId)
                        .setRequestId(requestId);
                // The field is left unset when no policy limit exists, rather than being sent as a
                // value.
                if (maxFiles != null) {
                    bundleRequest.setMaxFiles(maxFiles);
                }

                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(saasRequestId)
                        .setType(SaasIncomingMessageType.CREATE_SUPPORT_BUNDLE)
                        .setPayload(ByteString.copyFrom(bundleRequest.build().toByteArray()));
                // Support bundles use a 10 minute timeout (10 * 60 * 1000 = 600000 ms) and this
                // instance's own dispatch queue and issued-request map. The other senders use the
                // shorter default overload.
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true
                                , 10 * 60 * 1000, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
                if (response == null) {
                    return new Result(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener.ServiceThriftListener" +
                            ".failedToGetResponseFrom");
                }
                return new Result(response.getResultCode(), response.getErrorDetails());
            } catch (Exception e) {
                String message = String.format("Caught exception for customerId %s nodeId %s", customerId, nodeId);
                logger.error(message, e);
                return new Result(ERROR_CODE.FAILED.getValue(), e.getMessage());
            }
        }

        /**
         * The local node is the one whose id matches the IID in the system properties. Its bundles
         * are built here as "platform"; all other nodes are "proxy" and are asked over the
         * collector channel.
         */
        private boolean isLocalNodeId(String nodeId) {
            String localNodeId = CommonUtils.getIIDFromSystemProperties();
            return localNodeId.equals(nodeId);
        }

        private Set<String> getCollectorIds(String customerId) throws Exception {
            Set<String> ret = Sets.newHashSet();
            // A customerId that is not numeric throws NumberFormatException. Callers that catch
            // Exception turn it into a FAILED result.
            int cid = Integer.parseInt(customerId);
            String collecterIds = keyValueStore.get(cid, SaasKeyValKeys.getKeyForCollectors
                    (cid)).get();
            // The stored value is a newline-separated list of collector ids. A missing or empty
            // value gives an empty set, so every node id check then fails.
            if (NullOrEmpty.isFalse(collecterIds, true)) {
                ret.addAll(Arrays.asList(collecterIds.split("\n")));
            }
            return ret;
        }

        private SupportTunnelResult sendSupportTunnelMessage(String customerId, String nodeId, SaasIncomingMessageType messageType) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new SupportTunnelResult(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String requestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                        .setType(messageType).setPayload(ByteString.EMPTY);
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                // With no response, the request is reported as still in progress rather than as
                // failed.
                if (response == null) {
                    return new SupportTunnelResult(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener" +
                            ".ServiceThriftListener.requestInProgress");
                }

                // The payload is parsed whatever the result code is, so the collector must always
                // return a SupportTunnelInfo.
                SupportTunnelInfo tunnelInfo = SupportTunnelInfo.parseFrom(response.getPayload().toByteArray());
                SupportTunnelResult result = new SupportTunnelResult(response.getResultCode(), response.getErrorDetails());
                result.setRunning(tunnelInfo.getRunning());
                logger.info("SupportTunnelResult: {}", result.toString());
                return result;
            } catch (Exception e) {
                String message = String.format("sendSupportTunnelMessage: caught exception for customerId %s nodeId %s"
                        , customerId, nodeId);
                logger.error(message, e);
                // The exception text is not returned. The caller gets a fixed message key and the
                // details go only to the log.
                return new SupportTunnelResult(ERROR_CODE.FAILED.getValue(),
                        "com.pelvanix.SaasListener.ServiceThriftListener.requestFailedPleaseRetry");
            }
        }

        private OnlineUpgradeResult sendOnlineUpgradeMessage(String customerId, String nodeId, SaasIncomingMessageType messageType) {
            try {
                Set<String> collectorIds = getCollectorIds(customerId);
                if (!collectorIds.contains(nodeId)) {
                    return new OnlineUpgradeResult(ERROR_CODE.NOT_FOUND.getValue(),
                            I18nUtil.getJsonKey("com.pelvanix.SaasListener.ServiceThriftListener.invalidNodeId",
                                    nodeId));
                }
                String requestId = UUID.randomUUID().toString();
                SaasIncomingMessage.Builder message = SaasIncomingMessage.newBuilder().setRequestId(requestId)
                        .setType(messageType).setPayload(ByteString.EMPTY);
                SaasResponseMessage response =
                        sendMessageToCollector(customerId, nodeId, ByteBuffer.wrap(message.build().toByteArray()), true);
                // With no response, the request is reported as still in progress rather than as
                // failed.
                if (response == null) {
                    return new OnlineUpgradeResult(ERROR_CODE.FAILED.getValue(), "com.pelvanix.SaasListener" +
                            ".ServiceThriftListener.requestInProgress");
                }

                // The payload is parsed whatever the result code is, so the collector must always
                // return an OnlineUpgradeInfo.
                OnlineUpgradeInfo onlineUpgradeInfo = OnlineUpgradeInfo.parseFrom(response.getPayload().toByteArray());
                OnlineUpgradeResult result = new OnlineUpgradeResult(response.getResultCode(), response.getErrorDetails());
                result.setRunning(onlineUpgradeInfo.getRunning());
                return result;
            } catch (Exception e) {
                String message = String.format("sendOnlineUpgradeMessage: caught exception for customerId %s nodeId %s"
                        , customerId, nodeId);
                logger.error(message, e);
                return new OnlineUpgradeResult(ERROR_CODE.FAILED.getValue(),
                        "com.pelvanix.SaasListener.ServiceThriftListener.requestFailedPleaseRetry");
            }
        }

        @Override
        public boolean isVDSFlowDPConfigured(String customerId, String collectorId) {
            return (getFlowVdsConfig(customerId, collectorId) != null);
        }

        @Override
        public DataSourceConfiguration getFlowVdsConfig(String customerId, String collectorId) {
            List<DataSourceConfiguration> dsConfigList = fetchDataProviderListFromKeyValueStore(customerId,
                    collectorId, false);
            for (DataSourceConfiguration dsConfig : dsConfigList) {
                if (SupportedDataSourceEnum.FLOWVDS.equals(dsConfig.getDataSource())) {
                    return dsConfig;
                }
            }
            return null;
        }

        /**
         * This collects configurations of the given type from every collector of the customer, not
         * only the first match.
         */
        private static List<DataSourceConfiguration> getDSConfigs(SupportedDataSourceEnum dataSourceEnum,
                                                                  String customerId) {
            Set<DataSourceConfiguration> dsConfigList = fetchDataProviderListForAllCollectorsFromKeyValueStore
                    (customerId, false);
            List<DataSourceConfiguration> dataSourceConfigurations = Lists.newArrayList();
            for (DataSourceConfiguration dsConfig : dsConfigList) {
                if (dataSourceEnum.equals(dsConfig.getDataSource())) {
                    dataSourceConfigurations.add(dsConfig);
                }
            }
            return dataSourceConfigurations;
        }

        /**
         * Get the Data Source list. Check all collectors
         */
        public GetDataSourceListResult getDataSourceList(String customerId) {
            logger.info("getDataSourceList called for customer id : {}", customerId);
            GetDataSourceListResult result = new GetDataSourceListResult();
            // A linked set drops duplicate configurations while keeping the order they were
            // fetched in.
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            //Add data sources from all collectors.
            dataSourceConfigurations.addAll(fetchDataProviderListForAllCollectorsFromKeyValueStore(customerId, true));
            result.setDataSourceList(Lists.newArrayList(dataSourceConfigurations));
            return result;
        }

        public GetDataSourceListResult getTenantProxyDataSourceList(String customerId) {
            GetDataSourceListResult result = new GetDataSourceListResult();
            // Any failure is logged and an empty result is returned, with no data source list set.
            try {
                logger.info("getTenantProxyDataSourceList called for customer id : {}", customerId);
                List<String> tenantProxies = KeyValueStoreUtils.getCollectorIdList(Integer.valueOf(customerId), keyValueStore);
                result.setDataSourceList(Lists.newArrayList(getDataSourcesForProxies(customerId, tenantProxies)));
            } catch (Exception e) {
                logger.error("Failed getting all tenant proxy datasources", e);
            }
            return result;
        }

        public GetDataSourceListResult getSharedProxyDataSourceList(String customerId) {
            GetDataSourceListResult result = new GetDataSourceListResult();
            // Shared proxies belong to the super tenant, but their data sources are looked up
            // under this customer's id. Failures return an empty result.
            try {
                logger.info("getSharedProxyDataSourceList called for customer id : {}", customerId);
                List<String> sharedProxies = SaasUtilities.getSuperTenantProxies(keyValueStore);
                result.setDataSourceList(Lists.newArrayList(getDataSourcesForProxies(customerId, sharedProxies)));
            } catch (Exception e) {
                logger.error("Failed getting all shared proxy datasources", e);
            }
            return result;
        }

        /**
         * Duplicates across proxies are merged, and first-seen order is kept.
         */
        private Set<DataSourceConfiguration> getDataSourcesForProxies(String customerId, List<String> proxies) {
            logger.info("getDataSourcesForProxies called for customer id : {}", customerId);
            Set<DataSourceConfiguration> dataSourceConfigurations = Sets.newLinkedHashSet();
            dataSourceConfigurations.addAll(fetchDataProviderListCollectorsFromKeyValueStore(customerId, true, proxies));
            return dataSourceConfigurations;
        }

    }

}
