package com.pelvanix.SaasListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.SaasListener.commands.IPlatformRequestCommand;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.collector.config.protobufs.CollectorAddress;
import com.pelvanix.collector.config.protobufs.CollectorAddressType;
import com.pelvanix.collector.config.protobufs.PlatformToCollectorDataMessage;
import com.pelvanix.collector.config.protobufs.SaasResponseMessage;
import com.pelvanix.collector.config.protobufs.SynchronizeDataMessage;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ProxyPairingSecret;
import com.pelvanix.common.ProxyPairingSecrets;
import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.provisioning.ProvisioningUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.saasrpc.interfaces.BinaryResponse;
import com.pelvanix.saasrpc.interfaces.CollectorToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.EmptyResponse;
import com.pelvanix.saasrpc.interfaces.GenericSaasService;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponse;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponseBody;
import com.pelvanix.saasrpc.interfaces.RestToSaasCommunication;
import com.pelvanix.saasrpc.interfaces.SaasRpcUtils;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorCommunication;
import com.pelvanix.saasrpc.interfaces.SaasToCollectorDataLink;
import com.pelvanix.storage.config.ConfigStore;

import io.dropwizard.Application;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceThriftListener extends Application<ServiceConfiguration> {
    public static final Logger logger = LoggerFactory.getLogger("com.pelvanix.collector." + ServiceThriftListener.class);

    static int LONGPOLL_TIMEOUT = 20 * 60 * 1000; //long poll timeout in ms. Set for 20 min.
    /** Key-value store. */
    private static ConfigStore.KeyValueStore keyValueStore;
    /** Customer store. */
    private static ConfigStore.CustomerStore customerStore;
    /**
     * Proxy to SaaS mapping item expiry time.
     */
    private static final long COLLECTOR_TO_SAAS_MAPPING_EXPIRY_TIME = TimeUnit.HOURS.toMillis(1);
    /** The current SaaS to collector end point name. */
    private static String saasToCollectorEndPointHost;
    /** Node storage adaptor. */
    @VisibleForTesting
    protected static NodeStorageAdaptor nodeStorageAdaptor;
    private static PlatformRequestCommandFactory platformRequestCommandFactory;

    /**
     * start of ServiceImpl class
     **/
    public static class ServiceImpl
            implements SaasToCollectorCommunication.Iface, CollectorToSaasCommunication.Iface, RestToSaasCommunication.Iface, SaasToCollectorDataLink.Iface,
                       GenericSaasService.Iface, SaasMessageSender {
        final Map<String, CollectorRequest> mIssuedCommandRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mCommandsToDispatch = new ConcurrentHashMap<>();
        final Map<String, CollectorRequest> mIssuedDataRequests = new ConcurrentHashMap<>();
        final ConcurrentMap<CollectorObject, Queue<CollectorRequest>> mDataToDispatch = new ConcurrentHashMap<>();
        private String decodeAndGetNodeId(String customerId, ByteBuffer message) {
            try {
                logger.info("Trying to decode node id from payload message for customer id {}", customerId);
                List<ProxyPairingSecret> pairingSecretList = getProxyPairingSecrets(customerId).getProxyPairingSecretList();
                for (ProxyPairingSecret pairingSecret : pairingSecretList) {
                    String storedCollectorId = pairingSecret.getCollectorId();
                    String storedSharedSecret = pairingSecret.getPlatformSharedSecret();
                    ProxyRegisterPayload proxyRegisterPayload;
                    try {
                        proxyRegisterPayload = ProvisioningUtils.decodeProxyRegisterPayload(message.array(), storedSharedSecret);
                    } catch (Exception e) {
                        logger.info("Failed to decrypt message from shared secret of collector id {}", storedCollectorId);
                        continue;
                    }
                    String nodeId = proxyRegisterPayload.getNodeId();
                    logger.info("Checking node id {} against stored node id {}", nodeId, storedCollectorId);
                    if (storedCollectorId.equals(nodeId)) {
                        return nodeId;
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to get proxy pairing secrets", e);
            }
            return null;
        }

        private void setProxyPairingSecret(String customerId, String sharedSecret, String nodeId) throws Exception {
            ProxyPairingSecret.Builder pairingBuilder = ProxyPairingSecret.newBuilder().setCollectorId(nodeId).setPlatformSharedSecret(sharedSecret);
            ProxyPairingSecrets.Builder builder = getProxyPairingSecrets(customerId).toBuilder();
            builder.addProxyPairingSecret(pairingBuilder);
            logger.info("storing shared secret for node id {}", nodeId);
            keyValueStore.set(Integer.parseInt(customerId), SaasKeyValKeys.getProxyPairingSecretKey(customerId)
                    , Base64.encodeBase64String(builder.build().toByteArray()), Long.MAX_VALUE).get();
        }

        private ProxyPairingSecrets getProxyPairingSecrets(String customerId) throws Exception {
            ProxyPairingSecrets pairingSecrets = ProxyPairingSecrets.getDefaultInstance();

            String pairingSecretsStr = keyValueStore.get(Integer.parseInt(customerId)
                    , SaasKeyValKeys.getProxyPairingSecretKey(customerId)).get();
            if (NullOrEmpty.isFalse(pairingSecretsStr)) {
                logger.info("There are few registered collectors.");
                pairingSecrets = ProxyPairingSecrets.parseFrom(Base64.decodeBase64(pairingSecretsStr));
            }

            return pairingSecrets;
        }

        @Override
        public void updateCollector(String customerId, String nodeId, String ipAddress, String hmac) {
            if (!validateMessage(customerId, hmac, nodeId, ipAddress.getBytes())) {
                return;
            }
            try {
                NodeInfo collectorInfo = nodeStorageAdaptor.getNode(Integer.valueOf(customerId), nodeId, true, Clock.instance().getCurrentTimeMillis());
                if (null != collectorInfo) {
                    collectorInfo.setIpAddress(ipAddress);
                    nodeStorageAdaptor.saveNode(Integer.valueOf(customerId)
                            , collectorInfo, Clock.instance().getCurrentTimeMillis());

                    if (!changeCollectorIdList(customerId, nodeId, true)) {
                        logger.warn("Collector already registered");
                    }
                } else {
                    logger.error("Update Collector Message received for {} customer {} it doesn't exist.", nodeId, customerId);

                }
            } catch (Exception e) {
                logger.error(String.format("Failed in updating collector for customer %s collector %s ip Address %s", customerId, nodeId, ipAddress), e);
            }
        }

        @Override
        public PlatformDataResponse sendPlatformDataRequest(PlatformDataRequest request) {
            logger.info("Got request id {} from collector {} for customer id {}", request.getRequestId(), request.getCollectorId(), request.getCustomerId());
            PlatformDataResponse response = new PlatformDataResponse();
            PlatformDataResponseBody responseBody = new PlatformDataResponseBody();
            IPlatformRequestCommand command = platformRequestCommandFactory.getCommand(request);
            byte[] commandOutput = command.execute();
            responseBody.setType(request.getBody().getType());
            responseBody.setMessage(commandOutput);
            responseBody.setErrorCode(command.getErrorCode());
            response.setBody(responseBody);
            response.setRequestId(request.getRequestId());
            return response;
        }

        private boolean changeCollectorIdList(String customerId, String collectorId, boolean addMode) throws Exception {
            int customerIdInt = Integer.parseInt(customerId);
            final String collIdListKey = SaasKeyValKeys.getKeyForCollectors(customerIdInt);
            int retryCounter = 0;

            while (true) {
                Set<String> collectorIds = new HashSet<>();
                String collIdsStr;
                Long version;
                Pair<String, Long> collIdsPair = keyValueStore.getWithVersion(customerIdInt, collIdListKey).get();
                if (collIdsPair == null) {
                    collIdsStr = "";
                    version = 0L;
                } else {
                    collIdsStr = collIdsPair.getKey();
                    version = collIdsPair.getValue();
                }
                if (NullOrEmpty.isFalse(collIdsStr, true)) {
                    collectorIds.addAll(Arrays.asList(collIdsStr.split("\n")));
                }

                if (addMode) {
                    if (collectorIds.contains(collectorId) || !collectorIds.add(collectorId)) {
                        logger.warn("Already exists {}", collectorId);
                        return false;
                    }
                } else {
                    if (!collectorIds.contains(collectorId) || !collectorIds.remove(collectorId)) {
                        logger.warn("Unable to find collector {}", collectorId);
                        return false;
                    }
                }

                collIdsStr = Joiner.on("\n").join(collectorIds);
                try {
                    keyValueStore.setWithVersionCheck(customerIdInt, version, collIdListKey, collIdsStr, Long.MAX_VALUE);
                    return true;
                } catch (Exception ex) {
                    if (CommonUtils.findClassInCauses(ex, new Class[]{ConcurrentModificationException.class})) {
                        ++retryCounter;
                        logger.error("concurrency failure while updating collector id list, retrying customer {} collector {}, retry: {}"
                                , customerId, collectorId, retryCounter, ex);
                        if (retryCounter == 3) {
                            throw new RuntimeException("Concurrency failure while updating collector id list for customer " + customerId);
                        }
                        continue;
                    }
                    Throwables.propagate(ex);
                }
            }
        }

        @Override
        public BinaryResponse collectorReceiveData(String customerId, String collectorId, String hmac) {
            return collectorReceiveMessage(customerId, collectorId, hmac, mDataToDispatch, mIssuedDataRequests, "saastocollectordatalinkservlet");
        }

        @Override
        public EmptyResponse collectorDataAck(String customerId, String collectorId, ByteBuffer message, String hmac) {
            return collectorResponse(customerId, collectorId, message, hmac, mIssuedDataRequests);
        }

        @Override
        public BinaryResponse synchronizeData(String customerId, String collectorId, String hmac) {
            logger.info("synchronizeData({}, {}, {})", customerId, collectorId, hmac);
            if (!validateMessage(customerId, hmac, collectorId, "vRNI".getBytes())) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ", customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }
            SynchronizeDataMessage.Builder builder = SynchronizeDataMessage.newBuilder();

            try {
                int cid = Integer.parseInt(customerId);
                addPlatformToCollectorDataMessage(cid, collectorId, builder);
                logger.info("Done synchronize request for customer: {}, collector: {}", customerId, collectorId);
                ByteBuffer message = ByteBuffer.wrap(builder.build().toByteArray());
                byte[] messageArray = (null != message) ? message.array() : null;
                String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId)
                        , messageArray);
                return new BinaryResponse(genHmac , message);
            } catch (Exception e) {
                logger.error("Failed to get platform data for collectorId {}", collectorId);
                throw Throwables.propagate(e);
            }
        }

        private void addPlatformToCollectorDataMessage(int customerId, String collectorId, SynchronizeDataMessage.Builder builder)
                throws Exception {
            Set<Integer> cids = getCustomerIdsToSendData(customerId, collectorId);
            for (Integer integer : cids) {
                int cid = integer;
                for (SaasKeyValKeys.MappingType type : SaasKeyValKeys.MappingType.values()) {
                    String keyForPlatformData = SaasKeyValKeys.getKeyForPlatformData(type.name());
                    String data = keyValueStore.get(cid, keyForPlatformData).get();
                    PlatformToCollectorDataMessage.Builder dataMsg = PlatformToCollectorDataMessage.newBuilder()
                            .setCustomerId(cid)
                            .setType(type.name())
                            .setAddress(CollectorAddress.newBuilder().setAddressType(CollectorAddressType.ALL_COLLECTORS))
                            .setTimestamp(Clock.instance().getCurrentTimeMillis())
                            .setSource(this.getClass().getCanonicalName());
                    if (NullOrEmpty.isFalse(data)) {
                        dataMsg.setPayload(ByteString.copyFrom(data.getBytes()));
                    }
                    builder.addDataMessage(dataMsg);
                }
            }
        }

        private Set<Integer> getCustomerIdsToSendData(int customerId, String collectorId) throws Exception {
            boolean isPrivateProxy = !SaasUtilities.isSuperTenantProxy(collectorId, keyValueStore);
            if (isPrivateProxy) {
                return Sets.newHashSet(customerId);
            }

            Set<Integer> cids = new HashSet<>();
            Iterable<Integer> allCIDs = customerStore.listCustomers().get();
            for (Integer integer : allCIDs) {
                int cid = integer;
                if (SaasUtilities.isDataSourceAdded(String.valueOf(cid), collectorId, keyValueStore)) {
                    cids.add(cid);
                }
            }
            return cids;
        }

        @Override
        public BinaryResponse collectorReceiveMessage(String customerId, String collectorId, String hmac) {
            return collectorReceiveMessage(customerId, collectorId, hmac, mCommandsToDispatch, mIssuedCommandRequests, "saastocollectorservlet");
        }

        private BinaryResponse collectorReceiveMessage(String customerId, String collectorId, String hmac,
                                                       ConcurrentMap<CollectorObject, Queue<CollectorRequest>> messagesToDispatch
                , Map<String, CollectorRequest> issuedRequests, String requestType) {
            logger.info("collector receive message called for customerid:{}, collectorid:{}, requestType {}", customerId, collectorId, requestType);
            if (!validateMessage(customerId, hmac, collectorId, "vRNI".getBytes())) {
                logger.error("Message validation failed for for customerid : {}, collectorid : {}, hmac : {} ", customerId, collectorId, hmac);
                return new BinaryResponse(hmac, null);
            }

            try {
                CollectorObject collectorObject = getCollectorObject(customerId, collectorId, requestType);
                claimCollector(customerId, collectorId);
                if (NullOrEmpty.isFalse(messagesToDispatch.get(collectorObject))) { //now dispatch
                    ByteBuffer message = prepareMessageToDispatch(collectorObject, messagesToDispatch, issuedRequests);
                    if (null != message) {
                        String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId)
                                , Integer.parseInt(customerId), message.array());
                        return new BinaryResponse(genHmac, message);
                    }
                }

                logger.info("waiting for an event to occur for collectorObject:collectorid:{} customerid:{} requestType:{}", collectorObject.collectorId
                        , collectorObject.customerId, collectorObject.requestType);
                synchronized (collectorObject) {
                    collectorObject.notifyAll();
                    collectorObject.wait(LONGPOLL_TIMEOUT);
                }
                logger.info("wait over for collectorObject:collectorid:{} customerid:{} requestType:{}", collectorObject.collectorId
                        , collectorObject.customerId, collectorObject.requestType);

                if (NullOrEmpty.isFalse(messagesToDispatch.get(collectorObject))) {
                    ByteBuffer message = prepareMessageToDispatch(collectorObject, messagesToDispatch, issuedRequests);
                    if (null != message) {
                        String genHmac =  SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId)
                                , message.array());
                        return new BinaryResponse(genHmac, message);
                    }
                } else {
                    logger.info("collectorReceiveMessage: Did not find any message in the queue for collectorObject: customerId:{}, collectorid:{} requestType:{}"
                            , collectorObject.customerId, collectorObject.collectorId, collectorObject.requestType);
                }
            } catch (Exception e) {
                logger.error(String.format("receive message exception for customerid:%s, collectorid:%s", customerId, collectorId), e);
            }

            return new BinaryResponse(hmac, null);
        }

        private void releaseCollector(String customerId, String collectorId) {
            String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping(customerId, collectorId);
            logger.debug("Releasing {}", key);
            try {
                keyValueStore.delete(Integer.parseInt(customerId), key).get();
            } catch (Exception e) {
                logger.error("Failed clearing mapping {}", key, e);
            }
        }

        private void claimCollector(String customerId, String collectorId) {
            String key = SaasKeyValKeys.getKeyForCollectorToSaaSMapping(customerId, collectorId);
            logger.debug("Assigning {} to {}", key, saasToCollectorEndPointHost);
            try {
                keyValueStore.set(Integer.parseInt(customerId), key, saasToCollectorEndPointHost, COLLECTOR_TO_SAAS_MAPPING_EXPIRY_TIME).get();
            } catch (Exception e) {
                logger.error("Failed storing mapping {} to {}", key, saasToCollectorEndPointHost, e);
            }
        }

        @Override
        public EmptyResponse collectorResponse(String customerId, String collectorId, ByteBuffer message, String hmac) {
            return collectorResponse(customerId, collectorId, message, hmac, mIssuedCommandRequests);
        }

        private EmptyResponse collectorResponse(String customerId, String collectorId, ByteBuffer message, String hmac, Map<String, CollectorRequest> issuedRequests) {
            String genHmac = null;
            try {
                genHmac = SaasRpcUtils.generateHmac(getCollectorSecretKey(customerId, collectorId), Integer.parseInt(customerId), "vRNI".getBytes());
                if (!validateMessage(customerId, hmac, collectorId, message.array())) {
                    return new EmptyResponse(genHmac);
                }

                SaasResponseMessage saasResponseMessage = SaasResponseMessage.parseFrom(message.array());
                CollectorRequest collectorRequest = issuedRequests.get(saasResponseMessage.getRequestId());
                if (collectorRequest == null) {
                    logger.info("request not found, request may have timed out or was issued from another saas service. customerid {} collectorid {} msgType {} request id {} errCode {} issuedReqSize {} errDetails {}",
                            customerId, collectorId, saasResponseMessage.getType(), saasResponseMessage.getRequestId(), saasResponseMessage.getResultCode(),
                            issuedRequests.size(),
                            (saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""));
                    return new EmptyResponse(genHmac);
                }

                collectorRequest.saasResponseMessage = saasResponseMessage;
                logger.info("notification issued for collector request because we received response from collector. customerid {} collectorid {} msgType {} request id {} errCode {} issuedReqSize {} errDetails {}",
                        customerId, collectorId, saasResponseMessage.getType(), saasResponseMessage.getRequestId(), saasResponseMessage.getResultCode(),
                        issuedRequests.size(),
                        (saasResponseMessage.hasErrorDetails() ? saasResponseMessage.getErrorDetails() : ""));
                synchronized (collectorRequest) {
                    collectorRequest.notifyAll();
                }

            } catch (Exception e) {
                logger.error(String.format("collector response processing exception for customerid:%s, collectorid:%s", customerId, collectorId), e);
            }
            return new EmptyResponse(genHmac);
        }

    }

    /**
     * end of ServiceImpl class
     **/
}
