package com.pelvanix.SaasListener;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.SaasListener.cloning.Cloning;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.CollectorAddress;
import com.pelvanix.collector.config.protobufs.CollectorAddressType;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.collector.config.protobufs.PlatformToCollectorDataMessage;
import com.pelvanix.collector.config.protobufs.SaasIncomingMessage;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.common.Clock;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.server.TServlet;
import org.apache.thrift.transport.THttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application <ServiceConfiguration>
{
    /**
     * Class.toString is concatenated here, so the logger name contains "class " followed by the
     * fully qualified name. Log configuration must match that exact name.
     */
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);
    /**
     * Milliseconds, so 40 seconds. The timeout log message in sendMessageToCollector quotes this
     * value.
     */
    static int REQUEST_TIMEOUT=40000;
    private static ConfigStore configStore;
    private static ConfigStore.KeyValueStore keyValueStore;
    private static ServiceImpl service;
    private static String saasToCollectorEndPointHost;
    private static PolicyManager policyManager;
    private static DataSourceStoreAdaptor adaptor;
    /**
     * Bounded to 1024 messages. Filled through uploadHandler.getKeyedMessages and drained by
     * ProxyBoundSDMConsumer.
     */
    private final static BlockingQueue<SelfDescribingMessageDO> proxyAddressedSDMs =  new LinkedBlockingDeque<>(1024);
    private static String saasConnectionString;
    static final Map<Integer, Boolean> flowsAllowedByCid = new ConcurrentHashMap<>();

    /**
     * One instance serves five Thrift interfaces. Commands and data each keep a dispatch queue per
     * collector object plus a map of requests already taken off that queue.
     */
    public static class ServiceImpl implements SaasToCollectorCommunication.Iface , CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface, GenericSaasService.Iface, SaasMessageSender {
        private final UploadHandler      uploadHandler;
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch = new ConcurrentHashMap<>();
        final Map<String, CollectorRequest> mIssuedDataRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mDataToDispatch = new ConcurrentHashMap<>();
        private final Cloning cloning;

        @Override
        public SaasResponseMessage sendDataToCollector(int customerId, String collectorId, ByteBuffer message, boolean userInitiated) {
            // Data messages use their own dispatch queue and issued-request map, separate from
            // commands. The int customer id is converted to a string.
            return sendMessageToCollector(String.valueOf(customerId), collectorId, message, userInitiated, REQUEST_TIMEOUT, mDataToDispatch, mIssuedDataRequests, "saastocollectordatalinkservlet");
        }

        @Override
        public SaasResponseMessage sendMessageToCollector(String customerId, String collectorId, ByteBuffer message, boolean userInitiated)
        {
            return sendMessageToCollector(customerId, collectorId, message, userInitiated, REQUEST_TIMEOUT, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
        }

        /**
         * Blocking handshake with the collector dispatch thread. The request is queued and the
         * collector object is notified, then the caller waits up to timeoutMs on the request
         * object. The outcome is judged from issuedRequests, not from how the wait ended. If the
         * entry is present with a response, that response is returned. If it is present without
         * one, an UNKNOWN_HOST response is built. If it is absent, the request was never picked up
         * and null is returned.
         */
        SaasResponseMessage sendMessageToCollector(String customerId, String collectorId, ByteBuffer message, boolean userInitiated, int timeoutMs,
                                                   ConcurrentMap<CollectorObject, Queue<CollectorRequest>> messagesToDispatch,
                                                   Map<String, CollectorRequest> issuedRequests,
                                                   String requestType){
            CollectorObject collectorObject;
            CollectorRequest        collectorRequest;
            try {
                // The dispatch queue is chosen by the proxy owner returned here, not directly by
                // the customerId argument.
                String collectorOwner = SaasUtilities.getProxyOwner(customerId, collectorId, ServiceThriftListener.keyValueStore);
                collectorObject = getCollectorObject(collectorOwner, collectorId, requestType);
                // array() needs a heap buffer and returns its whole backing array. Position and
                // limit are not applied, so the array must hold exactly the message bytes.
                SaasIncomingMessage     incomingMessage = SaasIncomingMessage.parseFrom(message.array());
                collectorRequest   = new CollectorRequest(collectorObject, incomingMessage, userInitiated);
            }
            catch (Exception e) {
                logger.error(String.format("SaasIncomingMessage parse error for customerid:%s, collectorid:%s", customerId, collectorId), e);
                throw new RuntimeException(e);
            }

            List<CollectorRequest> collectorRequests = new ArrayList<>();
            collectorRequests.add(collectorRequest);

            //  putting the request to collector specific dispatch queue and issued requests collection
            int currQSize = addAllMessagesToDispatch(collectorObject, collectorRequests, messagesToDispatch);

            // notify the collector thread that a request is available for the collector in the queue
            logger.info("notifying collector thread to dispatch message to collector customerId {} collectorId {}  msgType {} requestId {} reqQSize {}, requestType {}",
                    collectorObject.customerId,
                    collectorObject.collectorId,
                    collectorRequest.message.getType(),
                    collectorRequest.message.getRequestId(),
                    currQSize,
                    requestType
            );
            // notifyAll must hold the collectorObject monitor or it throws
            // IllegalMonitorStateException. This wakes threads waiting on this same collector
            // object.
            synchronized (collectorObject) {
                collectorObject.notifyAll();
            }
            // wait for request to get processed by collector thread

            try {
                logger.info("waiting on msgType {} requestId {} for collector {}:{}:{}",
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId(),
                        collectorObject.customerId,
                        collectorObject.collectorId,
                        collectorObject.requestType);
                // wait needs the request's own monitor. The side that completes the request must
                // notify on this same CollectorRequest instance, or the caller sleeps the full
                // timeout.
                synchronized (collectorRequest) {
                    collectorRequest.wait(timeoutMs);
                }
                logger.info("wait over for collector msgType {} requestId {} for collector {}:{}:{}",
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId(),
                        collectorObject.customerId,
                        collectorObject.collectorId,
                        collectorObject.requestType);
            }
            catch (InterruptedException e) {
                logger.warn(String.format("waiting for request completion threw exception. msgType %s requestId %s customerid:%s, collectorid:%s",
                                collectorRequest.message.getType(), collectorRequest.message.getRequestId(), customerId, collectorId
                        ), e
                );
            }

            // return response or error if request has timed out
            SaasResponseMessage saasResponseMessage;
            // Presence in issuedRequests means the request left the dispatch queue. The lookup key
            // is the request id, so ids must be unique among requests in flight on the same map.
            CollectorRequest issuedCollectorRequest = issuedRequests.get(collectorRequest.message.getRequestId());
            if (issuedCollectorRequest != null) {
                saasResponseMessage = issuedCollectorRequest.saasResponseMessage;
                if (saasResponseMessage == null) {
                    logger.error("Request timed out and no response received in timeout (40 Sec) window. Host could be unreachable or request is taking too long. customerId {} collectorId {} msgType {} requestId {}",
                            customerId,
                            collectorId,
                            collectorRequest.message.getType(),
                            collectorRequest.message.getRequestId());
                    saasResponseMessage = SaasResponseMessage.newBuilder()
                            .setType(collectorRequest.message.getType())
                            .setRequestId(collectorRequest.message.getRequestId())
                            .setResultCode(ERROR_CODE.UNKNOWN_HOST.getValue())
                            .build();
                }
                // The entry is removed once a result is read, so a request id is never answered
                // twice from this map.
                removeFromIssuedRequest(issuedRequests, collectorRequest.message.getRequestId(), true);
                logger.info("sendMessage done. customerId {} collectorId {} msgType {} requestId {} errCode {} errDetails {}",
                                customerId,
                                collectorId,
                                collectorRequest.message.getType(),
                                collectorRequest.message.getRequestId(),
                                saasResponseMessage != null ? Integer.toString(saasResponseMessage.getResultCode()) : "",
                                saasResponseMessage != null && saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""
                );
            } else {
                logger.error("Collector is not reachable - request never picked out of dispatch queue. customerId {} collectorId {} msgType {} requestId {}",
                        customerId,
                        collectorId,
                        collectorRequest.message.getType(),
                        collectorRequest.message.getRequestId());
                // The caller gets null here, not an error response, so callers must handle a null
                // return.
                collectorRequest.isInvalid = true;
                saasResponseMessage = null;
            }
            return saasResponseMessage;
        }

        @Override
        public boolean sendMessageToGrid(byte [] messageBytes, final ConfigStore.KeyValueStore keyValueStore, boolean validateSDMOrigin)  {
            // The proxy-bound queue and the per-customer flow map are passed in here. This is how
            // proxy-addressed SDMs reach ProxyBoundSDMConsumer.
            List<ProducerRecord<String, byte[]>> records = uploadHandler.getKeyedMessages(messageBytes, validateSDMOrigin, proxyAddressedSDMs, flowsAllowedByCid);
            // The cloning type is read before publishing. Records are handed to cloning only after
            // Kafka publishing succeeds, and only in PRODUCER mode, with null records skipped.
            Cloning.Type type = cloning.getCurrentType();
            if(!uploadHandler.publishMessagesToKafka(records)) {
                return false;
            }

            if(type == Cloning.Type.PRODUCER) {
                for(ProducerRecord<String, byte[]> message : records) {
                    if(message != null)
                        cloning.addToQueue(message);
                }
            }
            return true;
        }

        /**
         * Every failure is converted to TException so the Thrift caller sees an error rather than
         * false.
         */
        public boolean sendDataToGrid(ByteBuffer message, boolean validateSDMOrigin) throws TException {
            try {
                return sendMessageToGrid(message.array(), configStore.getKeyValStore(), validateSDMOrigin);
            } catch (Exception e) {
                logger.error("Failed sending sdm to grid", e);
                throw new TException("Failed sending sdm to grid", e);
            }
        }

        public void setSystemPreference(int customerId, String namespace, String key, String value) throws TException
        {
            try
            {
                policyManager.setSystemValue(customerId, namespace, key, value);
                // Clear the record of data sources stopped for certificate mismatch
                if(key.equals(IPolicyManager.PROPERTY.DATA_SOURCE_CERT_VALIDATION.value) && value.equals("AUTO"))
                    keyValueStore.delete(customerId, SaasKeyValKeys.getKeyForStoppedDSsWithCertMismatch(customerId)).get();
            }
            catch(Exception e)
            {
                String errorMsg = "Failed setting System Preference for customer {}, namespace {}, key {}, value {}";
                logger.error(errorMsg, customerId, namespace, key, value);
                throw new TException("Failed setting System Preference", e);
            }
        }

        /**
         * Parsing comes before the HMAC check, and either failure returns silently. The parsed
         * batch supplies only the source for the hash key. The raw bytes are forwarded unchanged.
         */
        public void sendCustomMetricBatch(int customerId, ByteBuffer data, String hmac, String nodeId) {
            CustomMetricBatch customMetricBatch;
            try {
                customMetricBatch = CustomMetricBatch.parseFrom(ByteString.copyFrom(data.array()));
            } catch (InvalidProtocolBufferException e) {
                logger.error("Failed to parse custom metric batch", e);
                return;
            }
            if (!validateMessageGeneric(customerId, hmac, nodeId, data)) {
                return;
            }

            long currentTs = Clock.instance().getCurrentTimeMillis();
            // For example, source "collectd", customer 5 and node "n1" give "collectd:5:n1". The
            // inner and outer SDMs share this key and timestamp.
            String hashKey = String.format("%s:%s:%s",
                    customMetricBatch.getSource(), customerId, nodeId);
            SelfDescribingMessageDO.Builder metricSDM = SelfDescribingMessageDO.newBuilder()
                    .setCustomerId(customerId)
                    .addPayloads(ByteString.copyFrom(data.array()))
                    .setTimestamp(currentTs)
                    .setHashKey(hashKey)
                    .setSourceId(nodeId)
                    .setType("com.pelvanix.core.custom.metric");

            // The outer SaasMessage envelope carries the custom-metric SDM as a nested payload
            // message.
            SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder()
                    .setCustomerId(customerId)
                    .addPayloadMessages(metricSDM)
                    .setTimestamp(currentTs)
                    .setHashKey(hashKey)
                    .setSourceId(nodeId)
                    .setType("com.pelvanix.model.SaasMessage")
                    .build();
            uploadHandler.process(sdm.toByteArray(), false, new HashMap<>());
        }
    }

    /**
     * Reads the newline-separated platform node list stored under customer 0. For example,
     * "p1\np2" gives [p1, p2]. An empty list is returned when the stored value fails the
     * NullOrEmpty check.
     */
    private static List<String> getPlatformIdList() throws TException {
        List<String> platformIdList = Lists.newArrayList();
        try {
            String nodeIdStr = keyValueStore.get(0, SaasKeyValKeys.getKeyForPlatformNodes()).get();
            if (!NullOrEmpty.isFalse(nodeIdStr, true)) {
                return platformIdList;
            }
            platformIdList.addAll(Arrays.asList(nodeIdStr.split("\n")));
        } catch (Exception e) {
            logger.error("Failed getting platform ids for customer", e);
            throw new TException("Failed getting platform ids", e);
        }
        return platformIdList;
    }

    /**
     * Collector-facing servlets use TBinaryProtocol. Clients must use the same protocol.
     */
    public static class CollectorSaasCommunicationServlet extends TServlet {
        CollectorSaasCommunicationServlet(ServiceImpl impl) {
            super(new CollectorToSaasCommunication.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    public static class SaasCollectorCommunicationServlet extends TServlet {
        SaasCollectorCommunicationServlet(ServiceImpl impl) {
            super(new SaasToCollectorCommunication.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    public static class SaasCollectorDataLinkServlet extends TServlet {
        SaasCollectorDataLinkServlet(ServiceImpl impl) {
            super(new SaasToCollectorDataLink.Processor<>(impl), new TBinaryProtocol.Factory());
        }
    }

    /**
     * Management and generic servlets use TJSONProtocol, unlike the collector-facing ones.
     */
    public static class ManagementEndpointServlet extends TServlet {
        ManagementEndpointServlet(ServiceImpl impl) {
            super(new RestToSaasCommunication.Processor<>(impl), new TJSONProtocol.Factory());
        }
    }

    public static class GenericSaasServlet extends TServlet {
        GenericSaasServlet(ServiceImpl impl) {
            super(new GenericSaasService.Processor<>(impl), new TJSONProtocol.Factory());
        }
    }

    private static class ProxyBoundSDMConsumer implements Runnable {
        private final BlockingQueue<SelfDescribingMessageDO> queue;
        private static final Logger logger = LoggerFactory.getLogger(ProxyBoundSDMConsumer.class);

        ProxyBoundSDMConsumer(BlockingQueue<SelfDescribingMessageDO> queue) {
            this.queue = queue;
        }
        
        @Override
        public void run() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    // poll returns null after 5 idle minutes and the loop simply polls again. The
                    // thread never exits.
                    SelfDescribingMessageDO sdm = queue.poll(5, TimeUnit.MINUTES);
                    if(sdm != null) {
                        // Only the first payload is read. An SDM with no payloads throws, and the
                        // catch below handles it.
                        ByteString payload = sdm.getPayloads(0);
                        int customerId = sdm.getCustomerId();

                        DataPollRequest request = DataPollRequest.parseFrom(payload);
                        String dpId = request.getDataProviderIdentifier().getDataProviderIdentifier();

                        // Get the data source corresponding to the data source identifier to retrieve the collector id
                        DataSourceConfiguration dataSourceConfiguration = DPConnectionConfigUtils.getDataSourceConfigFromDB(Integer.toString(customerId), dpId, adaptor);
                        if(dataSourceConfiguration == null) {
                            logger.info("NSX Manager {} not added as data source in NI", request.getManagerId());
                            continue;
                        }

                        KeyValue dataSourceEnabledKV = SaasUtilities.getKeyValue("dpState", dataSourceConfiguration.getKeyValueList());
                        // A missing dpState key is treated as active. Only an explicit INACTIVE
                        // skips delivery.
                        if(dataSourceEnabledKV != null && DPState.valueOf(dataSourceEnabledKV.getValue()).equals(DPState.INACTIVE)) {
                            logger.info("NSX Manager {} disabled as data source in NI", request.getManagerId());
                            continue;
                        }

                        // Get the collector id for that data source
                        String collectorId = DPUtils.getValue(dataSourceConfiguration, "_collectorId");
                        // A data source without a collector id cannot be addressed, so the message
                        // is dropped.
                        if(NullOrEmpty.isTrue(collectorId)) {
                            logger.error("CollectorId not found for data source {}", dataSourceConfiguration);
                            continue;
                        }
                        logger.info("CollectorId is {}", collectorId);
                        PlatformToCollectorDataMessage messageToCollector = PlatformToCollectorDataMessage.newBuilder()
                                .setCustomerId(customerId)
                                .setSource(ServiceImpl.class.getCanonicalName())
                                .setTimestamp(System.currentTimeMillis())
                                .setType(sdm.getType())
                                .setAddress(CollectorAddress.newBuilder()
                                        .addAddress(collectorId)
                                        .setAddressType(CollectorAddressType.DATA_SOURCE)
                                        .build())
                                .setPayload(payload)
                                .build();

                        // send LogInsight data message to the Collector, through resttosaasservlet when another host owns it
                        SaasResult saasResult = postMessageToSaas(customerId, collectorId, messageToCollector);
                        // A null result and a non-success code are both only logged. The message
                        // is not retried.
                        if (saasResult == null || saasResult.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                            logger.error("LogInsight Data message was not delivered to collector {} for customer {}", collectorId, customerId);
                        }
                        else {
                            logger.info("LogInsight Data message was successfully delivered to collector {}", messageToCollector.getAddress().getAddress(0));
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error while processing Proxy Bound SDM", e);
                }
            }
        } // run
    } // ProxyBoundSDMConsumer

    private static SaasResult postMessageToSaas(Integer customerId, String collectorId, PlatformToCollectorDataMessage messageToCollector) throws Exception {
        String saaSHost = SaasUtilities.getSaaSHost(Integer.toString(customerId), collectorId, keyValueStore);
        logger.info("Platform1SaasHost {}, currentSaasHost {}", saaSHost,  saasToCollectorEndPointHost);
        if(Objects.equals(saaSHost, saasToCollectorEndPointHost)) {
            return service.sendData(ByteBuffer.wrap(Base64.encodeBase64(messageToCollector.toByteArray())));
        }
        else {
            final String url = "http://" + String.format(ServiceThriftListener.saasConnectionString, saaSHost) + "/" + "resttosaasservlet";
            logger.info("Saas connection url {}", url);
            final THttpClient httpClient = SaasUtilities.createHttpClient(url);
            // try-with-resources closes the HTTP client after the single call, even if it throws.
            try (final THttpClient myClient = httpClient) {
                final RestToSaasCommunication.Client saasClient = SaasUtilities.createRestToSaasClient(myClient);
                return saasClient.sendData(ByteBuffer.wrap(Base64.encodeBase64(messageToCollector.toByteArray())));
            }
        }
    }
}
