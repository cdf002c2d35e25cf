package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.pelvanix.SaasListener.config.DPConnectionConfigProcessorFactory;
import com.pelvanix.SaasListener.config.GenericDPConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.NSXTConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.PolicyManagerConnectionConfigProcessor;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.AddDataProviderMessage;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.core.DataSourceHierarchy;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {
    public static final Logger logger = org.slf4j.LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
    private static final ConcurrentMap<String, CollectorObject> collectorObjectMap = new ConcurrentHashMap<>();

    private static ConfigStore configStore;
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ConfigStore.CustomerStore customerStore;
    private static ServiceImpl service;

    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;
    private static DataSourceStoreAdaptor adaptor;

    @VisibleForTesting
    static CustomerIdService customerIdService;

    private static NodeIdService nodeIdService;

    public static class ServiceImpl implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {

        /**
         * This only applies to MASTER hierarchy sources. A non-numeric customerId returns without
         * writing a count. A failed search still writes 0.
         */
        private static void fillDPChildDSCount(String customerId, DataSourceConfiguration dsConfig) {
            String dataSourceHierarchy = DPConnectionConfigUtils.getValue(dsConfig, "dataSourceHierarchy");
            if(NullOrEmpty.isFalse(dataSourceHierarchy) && dataSourceHierarchy.equalsIgnoreCase(DataSourceHierarchy.MASTER.getFriendlyName())) {
                int customerIdVal;

                try {
                    customerIdVal = Integer.parseInt(customerId);
                } catch (Exception ex) {
                    logger.error("Unable to retrieve customer Id ", ex);
                    return;
                }

                int childDataSourcesCount = 0;
                String nickName = DPConnectionConfigUtils.getDPValue(dsConfig, "nickName");
                String masterMK = DPConnectionConfigUtils.getDPValue(dsConfig, "modelKey");

                try {
                    // For a modelKey of abc the query reads: data source where
                    // baseDataSource.manager.modelkey = 'abc'.
                    String childDataSourceQuery = String.format("data source where baseDataSource.manager.modelkey = '" + "%s" + "'", masterMK);
                    childDataSourcesCount = getSearchUtils().getSearchCountResult(customerIdVal, childDataSourceQuery, QueryContext.QuerySource.SAAS_LISTENER);
                } catch (Exception ex) {
                    logger.error("Unable to fetch child DS count for {}", nickName, ex);
                }

                logger.info("Child Datasources count for {} : {}", nickName, childDataSourcesCount);
                DPConnectionConfigUtils.setDPValue(dsConfig, "childDataSourcesCount", String.valueOf(childDataSourcesCount), true);
            }
        }

        /**
         * This moves every request already issued to this collector back into its dispatch queue.
         * Waiters are not notified, because the requests are still pending.
         */
        private void resetIssuedStatus(CollectorObject collectorObject,
                                       ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                           messagesToDispatch,
                                       Map<String, CollectorRequest> issuedRequests) {
            List<CollectorRequest> newCollectorRequests = new ArrayList<>();
            List<String> requestsProcessed = new ArrayList<>();
            for (String requestId : issuedRequests.keySet()) {
                CollectorRequest request = issuedRequests.get(requestId);
                if (request.collectorObject.equals(collectorObject)) {
                    requestsProcessed.add(requestId);
                    newCollectorRequests.add(request);
                }
            }
            // Ids are gathered first and removed afterwards, so the key set is never changed while
            // it is being iterated.
            for (String requestId : requestsProcessed) {
                removeFromIssuedRequest(issuedRequests, requestId, false);
            }

            addAllMessagesToDispatch(collectorObject, newCollectorRequests, messagesToDispatch);
        }

        private void removeFromIssuedRequest(Map<String, CollectorRequest> issuedRequests, String requestId, boolean notify) {
            logger.info("removing request {}", requestId);
            CollectorRequest collectorRequest = issuedRequests.remove(requestId);
            if (notify && collectorRequest != null) {
                String customerId = "";
                String collectorId = "";
                if (collectorRequest.collectorObject != null) {
                    customerId = collectorRequest.collectorObject.customerId;
                    collectorId = collectorRequest.collectorObject.collectorId;
                }
                String msgType = collectorRequest.message != null ? collectorRequest.message.getType().name() : "";
                logger.info("notification issued for collector request from removeFromIssuedRequest " +
                                "customerid {} collectorid {} msgType {} requestId {}",
                        customerId, collectorId, msgType, requestId);
                // notifyAll needs the monitor of the request, which is what waiting callers block
                // on.
                synchronized (collectorRequest) {
                    collectorRequest.notifyAll();
                }
            }
        }

        private int addAllMessagesToDispatch(CollectorObject collectorObject,
                                             List<CollectorRequest> newCollectorRequests,
                                             ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                                 messagesToDispatch) {
            Queue<CollectorRequest> requestQ = messagesToDispatch.get(collectorObject);
            if (requestQ == null) {
                // PriorityBlockingQueue without a comparator orders by CollectorRequest's natural
                // ordering, so requests are not strictly FIFO.
                Queue<CollectorRequest> tmp = new PriorityBlockingQueue<CollectorRequest>();
                // If another thread registered a queue first, that queue is used and tmp is
                // discarded. All requests for one collector then land in one queue.
                requestQ = messagesToDispatch.putIfAbsent(collectorObject, tmp);
                if (requestQ == null) {
                    requestQ = tmp;
                }
            }
            requestQ.addAll(newCollectorRequests);
            // The size counts entries marked invalid too, because they are only discarded when
            // dequeued.
            return requestQ.size();
        }

        private ByteBuffer prepareMessageToDispatch(CollectorObject collectorObject,
                                                    ConcurrentMap<CollectorObject, Queue<CollectorRequest>>
                                                        messagesToDispatch,
                                                    Map<String, CollectorRequest> issuedRequests) {
            Queue<CollectorRequest> collectorRequestQueue =
                messagesToDispatch.get(collectorObject);
            SaasIncomingMessage message = null;
            if (collectorRequestQueue != null) {
                // Locking the queue keeps the size check, the removal and the issued-map insert
                // together for all callers that lock the same queue.
                synchronized (collectorRequestQueue) {
                    if (collectorRequestQueue.size() > 0) {
                        CollectorRequest collectorRequest =
                            getMessageFromDispatchQueue(collectorObject, messagesToDispatch);
                        if (collectorRequest != null) {
                            message = collectorRequest.message;

                            // The request is recorded as issued before it is sent. This lets
                            // resetIssuedStatus requeue it if the collector has to be
                            // resynchronised.
                            issuedRequests.put(collectorRequest.message.getRequestId(), collectorRequest);
                            logger.info("sending message to collector: " +
                                    "customerid {} collectorid {} msgType {} requestId {}, " +
                                    "reqQSize {} issuedReqSize {}",
                                collectorObject.customerId, collectorObject.collectorId,
                                collectorRequest.message.getType(), collectorRequest.message.getRequestId(),
                                collectorRequestQueue.size(), issuedRequests.size());
                        }
                    }
                }
            }
            // The result is null when there is no queue, the queue is empty, or it held only
            // invalid requests.
            if (message == null) {
                logger.info("No message to dispatch to collector: customerid {} collectorid {}",
                    collectorObject.customerId, collectorObject.collectorId);
                return null;
            }
            return ByteBuffer.wrap(message.toByteArray());
        }

        private CollectorRequest getMessageFromDispatchQueue(CollectorObject collectorObject,
                                                             ConcurrentMap<CollectorObject,
                                                                 Queue<CollectorRequest>>
                                                                 messagesToDispatch) {
            // This expects a queue to exist for collectorObject. It is only reached after
            // prepareMessageToDispatch has checked that. Invalid entries taken off here are
            // dropped for good.
            Queue<CollectorRequest> collectorRequests = messagesToDispatch.get(collectorObject);
            while (collectorRequests.size() > 0) {
                CollectorRequest remove = collectorRequests.remove();
                if (!remove.isInvalid) {
                    return remove;
                }
                logger.info("Ignoring invalid message in msg dispatch Q: customerid {} collectorid {} msgType {} requestId {}",
                    collectorObject.customerId, collectorObject.collectorId,
                    remove.message != null ? remove.message.getType().name() : "",
                    remove.message != null ? remove.message.getRequestId() : "");
            }
            return null;
        }

        private CollectorObject getCollectorObject(String customerId, String collectorId, String requestType) {
            // For example, customer "5", collector "c1" and type "X" give the key "5-c1-X".
            String key = customerId + "-" + collectorId + "-" + requestType;

            CollectorObject obj = collectorObjectMap.get(key);
            if (obj == null) {
                CollectorObject tmp = new CollectorObject(customerId, collectorId, requestType);
                // putIfAbsent makes every caller get the same instance for a key. Those instances
                // key messagesToDispatch and are compared in resetIssuedStatus.
                obj = collectorObjectMap.putIfAbsent(key, tmp);
                if (obj == null) {
                    obj = tmp;
                }
            }
            return obj;
        }

        @VisibleForTesting
        protected List<AddDataProviderMessage> createDataProviderSynchronizationMessage(String customerId, String collectorId) {
            List<AddDataProviderMessage> addDataProviderMessages = new ArrayList<>();
            int custId = Integer.parseInt(customerId);

            Iterable<Integer> tenantIds;
            if (custId == CommonUtils.getSuperTenantId()) {
                try {
                    tenantIds = customerStore.listCustomers().get();
                } catch (Exception e) {
                    logger.error("Failed to get list of customers.", e);
                    throw new RuntimeException(e);
                }
            } else {
                tenantIds = Lists.newArrayList(custId);
            }
            // The flags are set before the INACTIVE and ownership checks. A stopped or
            // foreign-owned NETOPA, FLOWVDS or FLOWPHYSICAL DP still counts as present, so it
            // still blocks creating or keeps triggering removal of the hidden sources below.
            boolean netOPAAdded = false;
            boolean flowVDSAdded = false;
            boolean flowPhysicalAdded = false;
            // If several DPs of one type exist, only the last id seen is kept.
            String netOPAdpId = null;
            String flowVDSdpId = null;
            // A null customer list is treated as empty.
            for (int tenantId : CollectionUtils.emptyIfNull(tenantIds)) {
                if (tenantId == CommonUtils.getSuperTenantId()) {
                    continue;
                }

                String tenantIdStr = String.valueOf(tenantId);
                // Fetch the DP ids registered against this collector for the tenant.
                Set<String> dataProviderIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(tenantIdStr, collectorId, keyValueStore);
                if (NullOrEmpty.isTrue(dataProviderIds)) {
                    logger.info("No DPs found on Collector {} for customer {}", collectorId, tenantId);
                    continue;
                }

                for (String dpId : dataProviderIds) {
                    DataSourceConfiguration dsConfig;
                    try {
                        dsConfig = DPConnectionConfigUtils.getDataSourceConfigFromDB(String.valueOf(tenantId), dpId, adaptor);
                        if (null == dsConfig) {
                            logger.error("Missing config for DP {} of customer {}.", dpId, tenantIdStr);
                            continue;
                        }

                        if (SupportedDataSourceEnum.NETOPA.equals(dsConfig.getDataSource())) {
                            netOPAAdded = true;
                            netOPAdpId = dpId;
                        }
                        if (SupportedDataSourceEnum.FLOWVDS.equals(dsConfig.getDataSource())) {
                            flowVDSAdded = true;
                            flowVDSdpId = dpId;
                        }
                        if (SupportedDataSourceEnum.FLOWPHYSICAL.equals(dsConfig.getDataSource())) {
                            flowPhysicalAdded = true;
                        }

                        if (DPState.INACTIVE.equals(DPConnectionConfigUtils.getDPState(dsConfig))) {
                            logger.info("DP {} for customer {} is stopped.", dpId, tenantIdStr);
                            continue;
                        }
                        String actualCollectorId =
                            SaasUtilities.getCollectorId(dsConfig, tenantIdStr, keyValueStore);
                        // A DP whose config names a different collector is left out. A null owner
                        // is accepted as this collector.
                        if (actualCollectorId != null && !actualCollectorId.equals(collectorId)) {
                            logger.warn("DP {} for customer {} is owned by proxy {} but entry is also found against {} ",
                                dpId, tenantIdStr, actualCollectorId, collectorId);
                            continue;
                        }
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, tenantIdStr));
                    } catch (Exception e) {
                        logger.error(String.format("retrieving dataProvider failed for %s", dpId), e);
                        throw new RuntimeException(e);
                    }
                }
            }
            // System customer ids only get the DPs already stored. No hidden source is created or
            // removed for them.
            if (CommonUtils.isSystemCid(custId)) {
                return addDataProviderMessages;
            }
            // With no FLOWPHYSICAL DP, the hidden NETOPA and FLOWVDS sources must exist. Missing
            // ones are created, added to this sync and stored in the key-value store so the next
            // sync finds them. Any failure is only logged, and the messages gathered so far are
            // still returned. A NETOPA failure also skips FLOWVDS, since both share one try.
            if (!flowPhysicalAdded) {
                try {
                    if (!netOPAAdded) {
                        logger.info("NETOPA Data Source not added, adding now to collectorId {}, customerId {}", collectorId, customerId);
                        DataSourceConfiguration dsConfig = dsConfigForHiddenDSs(customerId, collectorId, SupportedDataSourceEnum.NETOPA);
                        // The dpId only exists once dsConfigForHiddenDSs has generated it.
                        String dpId = DPConnectionConfigUtils.getDPValue(dsConfig, "dpId");
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, customerId));
                        GenericDPConnectionConfigProcessor processor =
                            (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.NETOPA,
                                customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                        processor.storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
                    }

                    if (!flowVDSAdded) {
                        logger.info("FLOWVDS Data Source not added, adding now to collectorId {}, customerId {}", collectorId, customerId);
                        DataSourceConfiguration dsConfig = dsConfigForHiddenDSs(customerId, collectorId, SupportedDataSourceEnum.FLOWVDS);
                        String dpId = DPConnectionConfigUtils.getDPValue(dsConfig, "dpId");
                        addDataProviderMessages.add(addDataProviderMessage(dpId, dsConfig, customerId));
                        GenericDPConnectionConfigProcessor processor =
                            (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.FLOWVDS,
                                customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                        processor.storeDPInfoInKeyValueStore(dsConfig, dpId, collectorId);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(logger, e,
                        String.format("Unable to get Collector info, " +
                                "possibly leading to failure in adding NETOPA or FlowVDS data sources " +
                                "to collectorId %s, customerId %s", collectorId, customerId));
                }
            } else {
                // With a FLOWPHYSICAL DP present, hidden NETOPA and FLOWVDS sources are dropped.
                // removeDPInfo gets only the last recorded id of each type, while removeIf strips
                // every message of that type.
                if (netOPAAdded) {
                    GenericDPConnectionConfigProcessor processor =
                        (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.NETOPA,
                            customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                    processor.removeDPInfo(collectorId, netOPAdpId);
                    // This compares the protobuf enum carried in the message, not the thrift
                    // SupportedDataSourceEnum used above.
                    addDataProviderMessages.removeIf(addDPMessage -> com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.NETOPA == addDPMessage.getDpConfiguration().getDataSourceType());
                }
                if (flowVDSAdded) {
                    GenericDPConnectionConfigProcessor processor =
                        (GenericDPConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.FLOWVDS,
                            customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                    processor.removeDPInfo(collectorId, flowVDSdpId);
                    addDataProviderMessages.removeIf(addDPMessage -> com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum.FLOWVDS == addDPMessage.getDpConfiguration().getDataSourceType());
                }
            }
            return addDataProviderMessages;
        }

        /**
         * This mutates dsConfig: version restrictions always, plus extra keys for NSXT and
         * POLICYMANAGER. Only POLICYMANAGER filters keys, and for all other types the filter list
         * stays null.
         */
        private AddDataProviderMessage addDataProviderMessage(String dpId, DataSourceConfiguration dsConfig, String customerId) throws Exception {
            addVersionRestrictions(dsConfig);

            if(dsConfig.getDataSource().equals(SupportedDataSourceEnum.NSXT)) {
                logger.info("NSXT sync commencing.");
                NSXTConnectionConfigProcessor processor =
                    (NSXTConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(dsConfig.getDataSource(),
                                                                                                    customerId, configStore, this, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                processor.addAdditionalKeys(dsConfig, DataSourceOperation.UPDATE);
            }

            List<Predicate<KeyValue>> filters = null;

            if(dsConfig.getDataSource().equals(SupportedDataSourceEnum.POLICYMANAGER)) {
                PolicyManagerConnectionConfigProcessor processor = (PolicyManagerConnectionConfigProcessor) DPConnectionConfigProcessorFactory.getProcessor(SupportedDataSourceEnum.POLICYMANAGER, customerId, configStore, service, adaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
                processor.addAdditionalKeys(dsConfig, DataSourceOperation.UPDATE);

                filters = processor.filterKeysNotRequiredByCollector();
            }

            int cid = Integer.parseInt(customerId);

            return AddDataProviderMessage.newBuilder().setIdentifier(
                            DataProviderIdentifier.newBuilder().
                            setDataProviderIdentifier(dpId).
                            setCustomerId(cid).
                            build()).
                            setDpConfiguration(DPConnectionConfigUtils.createDataProviderConfiguration(dsConfig, filters)).
                            build();
        }

        /**
         * This builds a hidden source's config from the collector node. Credentials are fixed
         * placeholders and are encrypted only when a proxy certificate is stored. The state is
         * forced to ACTIVE.
         */
        private DataSourceConfiguration dsConfigForHiddenDSs(String customerId, String collectorId, SupportedDataSourceEnum dsEnum) throws Exception {
            NodeInfo nodeInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), collectorId, true, Clock.instance().getCurrentTimeMillis());
            String certificate = DPConnectionConfigUtils.getProxyCertificate(customerId, collectorId, keyValueStore);
            DataSourceConfiguration dsConfig = new DataSourceConfiguration();
            dsConfig.setDataSource(dsEnum);
            List<KeyValue> kvList = new ArrayList<>();
            kvList.add(new KeyValue("HOST", nodeInfo.getIpAddress()));
            kvList.add(new KeyValue("USER", "dummy"));
            kvList.add(new KeyValue("PWD", "dummy"));
            kvList.add(new KeyValue("_collectorId", nodeInfo.getNodeId()));
            dsConfig.setKeyValueList(kvList);
            if (NullOrEmpty.isFalse(certificate)) {
                DataSourceConfigurationHelper.encryptPasswords(certificate, dsConfig);
            }
            // The id is generated after the key-value list is set, and callers read it back as
            // dpId.
            DPConnectionConfigUtils.generateDataProviderId(dsConfig);
            DPConnectionConfigUtils.fillDPState(dsConfig, DPState.ACTIVE, true);
            return dsConfig;
        }

    }

}
