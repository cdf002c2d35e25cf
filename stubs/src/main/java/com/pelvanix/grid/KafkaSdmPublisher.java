// Stand-in for the maker's grid library (not available): builds Kafka records for SDMs and, with no broker here, logs each record it would publish.
package com.pelvanix.grid;

import com.pelvanix.grid.sdmgraph.SDMGraphConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first getInstance call creates a process-wide instance, and later calls return it and ignore
 * their arguments. getProducerRecord picks a partition from the key's murmur2 hash when the
 * topic's count is known, and otherwise leaves it unset. writeSdmToKafka only flags oversize
 * values through the handler and logs the record, sending nothing.
 */
public class KafkaSdmPublisher {
    private static final Logger logger = LoggerFactory.getLogger(KafkaSdmPublisher.class);

    private static KafkaSdmPublisher instance;

    private final String id;
    private final SDMGraphConfig sdmGraphConfig;
    private final LargeSDMEventHandler largeSDMEventHandler;
    private final Map<String, Integer> topicPartitionCount;

    private KafkaSdmPublisher(PropertiesConfiguration config, LargeSDMEventHandler largeSDMEventHandler,
            Map<String, Integer> topicPartitionCount) {
        this.id = "SdmPublisher@" + localHostName();
        this.sdmGraphConfig = new SDMGraphConfig(config);
        this.largeSDMEventHandler = largeSDMEventHandler;
        this.topicPartitionCount = new HashMap<>(topicPartitionCount);
    }

    public static synchronized KafkaSdmPublisher getInstance(PropertiesConfiguration config,
            LargeSDMEventHandler largeSDMEventHandler, Map<String, Integer> topicPartitionCount) {
        if (instance == null) {
            instance = new KafkaSdmPublisher(config, largeSDMEventHandler, topicPartitionCount);
            logger.info("Created {} with partitions {} (no Kafka broker: records are logged)", instance.id,
                    topicPartitionCount);
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public SDMGraphConfig getSdmGraphConfig() {
        return sdmGraphConfig;
    }

    /**
     * The partition is chosen from the key as Kafka's default partitioner does, when the topic's
     * partition count is known.
     */
    public ProducerRecord<String, byte[]> getProducerRecord(String key, String outStream, byte[] value) {
        Integer partitions = topicPartitionCount.get(outStream);
        if (key == null || partitions == null || partitions <= 0) {
            return new ProducerRecord<>(outStream, key, value);
        }
        int partition = Utils.toPositive(Utils.murmur2(key.getBytes(StandardCharsets.UTF_8))) % partitions;
        return new ProducerRecord<>(outStream, partition, key, value);
    }

    public void writeSdmToKafka(ProducerRecord<String, byte[]> record) {
        int size = record.value() == null ? 0 : record.value().length;
        if (largeSDMEventHandler != null && largeSDMEventHandler.isLarge(size)) {
            largeSDMEventHandler.handle(record.topic(), record.key(), size);
        }
        logger.info("Kafka stand-in: publish topic={} partition={} key={} size={}", record.topic(),
                record.partition(), record.key(), size);
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
