// Stand-in for the maker's grid library (not available): splits uploaded SaasMessages into SDMs, routes them
// (proxy-addressed SDMs to the given queue, flows of stopped tenants dropped) and, with no Kafka broker here,
// logs each record it would publish, also for the shadow Kafka of cloning.
package com.pelvanix.grid.uploadHandler;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.grid.sdmgraph.SDMGraphConfig;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getKeyedMessages parses the bytes as one SDM, unpacks a SaasMessage envelope into its payloads,
 * and turns each kept SDM into a record keyed by its hash key or else its customer id, with the
 * topic from SDMGraphConfig and a murmur2 partition when systems.<topic>.partition.count is
 * positive. For origin checks the customer list is cached and reloaded from configStore on a miss;
 * invalidateLocalCache clears it. Proxy-addressed SDMs go to the queue instead, and flow SDMs are
 * dropped only for customers mapped to false. Publishing and cloning only log; cloning needs
 * initShadowKafkaProducer after setUpShadowKafka, and stops at stopShadowProducer.
 */
public class UploadHandler {
    private static final Logger logger = LoggerFactory.getLogger(UploadHandler.class);

    /** Envelope type: its payloadMessages are the SDMs to route. */
    static final String SAAS_MESSAGE_TYPE = "com.pelvanix.model.SaasMessage";
    /** SDMs of this type are addressed to a proxy: they go to the proxy-bound queue, not to Kafka. */
    static final String PROXY_ADDRESSED_SDM_TYPE = "com.pelvanix.dataproviders.loginsight.protobufs.DataPollRequest";

    private final PropertiesConfiguration config;
    private final boolean synchronousSend;
    private final ConfigStore configStore;
    private final SDMGraphConfig sdmGraphConfig;

    private volatile Set<Integer> knownCustomers;
    private volatile CloningConfig cloningConfig;
    private volatile boolean shadowProducerReady;

    public UploadHandler(PropertiesConfiguration config, boolean synchronousSend, ConfigStore configStore) {
        this.config = config;
        this.synchronousSend = synchronousSend;
        this.configStore = configStore;
        this.sdmGraphConfig = new SDMGraphConfig(config);
    }

    /**
     * With validateSDMOrigin the envelope's customer must exist and every SDM must belong to it.
     * Flow SDMs of a customer whose flag is false are dropped.
     */
    public List<ProducerRecord<String, byte[]>> getKeyedMessages(byte[] saasMessageBytes, boolean validateSDMOrigin,
            BlockingQueue<SelfDescribingMessageDO> proxyAddressedSDMs, Map<Integer, Boolean> flowsAllowedByCid) {
        List<ProducerRecord<String, byte[]>> records = new ArrayList<>();
        SelfDescribingMessageDO message;
        try {
            message = SelfDescribingMessageDO.parseFrom(saasMessageBytes);
        } catch (InvalidProtocolBufferException e) {
            logger.error("Dropping upload of {} bytes: not an SDM", saasMessageBytes == null ? 0 : saasMessageBytes.length, e);
            return records;
        }
        List<SelfDescribingMessageDO> sdms = SAAS_MESSAGE_TYPE.equals(message.getType())
                ? message.getPayloadMessagesList() : Collections.singletonList(message);

        if (validateSDMOrigin && !isKnownCustomer(message.getCustomerId())) {
            logger.error("Dropping {} SDMs from source {}: unknown customer {}", sdms.size(), message.getSourceId(),
                    message.getCustomerId());
            return records;
        }

        int droppedFlows = 0;
        for (SelfDescribingMessageDO sdm : sdms) {
            int cid = sdm.getCustomerId();
            if (validateSDMOrigin && cid != message.getCustomerId()) {
                logger.error("Dropping SDM type={} of customer {} sent by customer {}", sdm.getType(), cid,
                        message.getCustomerId());
                continue;
            }
            if (PROXY_ADDRESSED_SDM_TYPE.equals(sdm.getType())) {
                if (proxyAddressedSDMs == null || !proxyAddressedSDMs.offer(sdm)) {
                    logger.error("Dropping proxy-addressed SDM of customer {}: no room in the proxy-bound queue", cid);
                }
                continue;
            }
            if (flowsAllowedByCid != null && isFlowSdm(sdm.getType()) && !flowsAllowedByCid.getOrDefault(cid, true)) {
                droppedFlows++;
                continue;
            }
            String topic = sdmGraphConfig.getSDMPublisherConfig().getOutstreamForSDM(cid, sdm.getType());
            if (Strings.isNullOrEmpty(topic)) {
                logger.debug("No out stream for SDM type={}, dropping it", sdm.getType());
                continue;
            }
            records.add(toRecord(topic, sdm));
        }
        if (droppedFlows > 0) {
            logger.info("Dropped {} flow SDMs of customer {}: flow processing is stopped", droppedFlows,
                    message.getCustomerId());
        }
        return records;
    }

    public boolean publishMessagesToKafka(List<ProducerRecord<String, byte[]>> records) {
        if (records == null) {
            return true;
        }
        for (ProducerRecord<String, byte[]> record : records) {
            if (record != null) {
                logger.info("Kafka stand-in: publish topic={} partition={} key={} size={} sync={}", record.topic(),
                        record.partition(), record.key(), record.value() == null ? 0 : record.value().length,
                        synchronousSend);
            }
        }
        return true;
    }

    public void process(byte[] saasMessageBytes, boolean validateSDMOrigin, Map<Integer, Boolean> flowsAllowedByCid) {
        publishMessagesToKafka(getKeyedMessages(saasMessageBytes, validateSDMOrigin, null, flowsAllowedByCid));
    }

    public void invalidateLocalCache() {
        knownCustomers = null;
    }

    public void setUpShadowKafka(CloningConfig cloningConfig) {
        this.cloningConfig = cloningConfig;
        logger.info("Shadow Kafka set up: {}", cloningConfig);
    }

    public void initShadowKafkaProducer() throws Exception {
        CloningConfig current = cloningConfig;
        if (current == null || Strings.isNullOrEmpty(current.getKafkaProducerBrokerList())) {
            throw new IllegalStateException("No shadow Kafka producer brokers configured");
        }
        shadowProducerReady = true;
        logger.info("Kafka stand-in: shadow producer for brokers {} ready (records are logged)",
                current.getKafkaProducerBrokerList());
    }

    public void tryWritingToShadowKafka(ProducerRecord<String, byte[]> record) {
        if (!shadowProducerReady) {
            logger.debug("Shadow producer stopped, record key={} not cloned", record.key());
            return;
        }
        logger.info("Kafka stand-in: clone to shadow brokers={} topic={} partition={} key={} size={}",
                cloningConfig.getKafkaProducerBrokerList(), record.topic(), record.partition(), record.key(),
                record.value() == null ? 0 : record.value().length);
    }

    public void startShadowKafkaConsumer() {
        CloningConfig current = cloningConfig;
        logger.info("Kafka stand-in: shadow consumer for topic {} on brokers {}: no broker here, nothing to consume",
                current == null ? null : current.getKafkaConsumerTopic(),
                current == null ? null : current.getKafkaConsumerBrokerList());
    }

    public void stopShadowProducer() {
        shadowProducerReady = false;
        logger.info("Shadow producer stopped");
    }

    private ProducerRecord<String, byte[]> toRecord(String topic, SelfDescribingMessageDO sdm) {
        String key = Strings.isNullOrEmpty(sdm.getHashKey()) ? String.valueOf(sdm.getCustomerId()) : sdm.getHashKey();
        int partitions = config.getInt("systems." + topic + ".partition.count", 0);
        if (partitions <= 0) {
            return new ProducerRecord<>(topic, key, sdm.toByteArray());
        }
        int partition = Utils.toPositive(Utils.murmur2(key.getBytes(StandardCharsets.UTF_8))) % partitions;
        return new ProducerRecord<>(topic, partition, key, sdm.toByteArray());
    }

    /** A flow SDM has "flow" or "flows" as one of the dot-separated parts of its type. */
    private static boolean isFlowSdm(String type) {
        for (String part : type.split("\\.")) {
            if (part.equalsIgnoreCase("flow") || part.equalsIgnoreCase("flows")) {
                return true;
            }
        }
        return false;
    }

    private boolean isKnownCustomer(int customerId) {
        if (configStore == null) {
            return true;
        }
        Set<Integer> customers = knownCustomers;
        if (customers == null || !customers.contains(customerId)) {
            customers = new HashSet<>();
            try {
                for (Integer cid : configStore.getCustomerStore().listCustomers().get()) {
                    customers.add(cid);
                }
            } catch (Exception e) {
                logger.error("Failed to list customers", e);
                return false;
            }
            knownCustomers = customers;
        }
        return customers.contains(customerId);
    }
}
