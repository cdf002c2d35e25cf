// Stand-in for the maker's grid library (not available): settings of the shadow Kafka used for data cloning.
package com.pelvanix.grid.uploadHandler;

import com.google.common.base.Strings;

/**
 * Setters fill the fields, and nothing is checked until validate runs. It throws
 * IllegalStateException when the producer is enabled without brokers, or the consumer without
 * brokers or a topic. The enabled flags have setters only, and the ZooKeeper addresses are never
 * checked.
 */
public class CloningConfig {
    private String kafkaConsumerTopic;
    private String producerZookeeperConnect;
    private String kafkaProducerBrokerList;
    private String consumerZookeeperConnect;
    private String kafkaConsumerBrokerList;
    private boolean kafkaConsumerEnabled;
    private boolean kafkaProducerEnabled;

    public String getKafkaConsumerTopic() {
        return kafkaConsumerTopic;
    }

    public void setKafkaConsumerTopic(String kafkaConsumerTopic) {
        this.kafkaConsumerTopic = kafkaConsumerTopic;
    }

    public String getProducerZookeeperConnect() {
        return producerZookeeperConnect;
    }

    public void setProducerZookeeperConnect(String producerZookeeperConnect) {
        this.producerZookeeperConnect = producerZookeeperConnect;
    }

    public String getKafkaProducerBrokerList() {
        return kafkaProducerBrokerList;
    }

    public void setKafkaProducerBrokerList(String kafkaProducerBrokerList) {
        this.kafkaProducerBrokerList = kafkaProducerBrokerList;
    }

    public String getConsumerZookeeperConnect() {
        return consumerZookeeperConnect;
    }

    public void setConsumerZookeeperConnect(String consumerZookeeperConnect) {
        this.consumerZookeeperConnect = consumerZookeeperConnect;
    }

    public String getKafkaConsumerBrokerList() {
        return kafkaConsumerBrokerList;
    }

    public void setKafkaConsumerBrokerList(String kafkaConsumerBrokerList) {
        this.kafkaConsumerBrokerList = kafkaConsumerBrokerList;
    }

    public void setKafkaConsumerEnabled(boolean kafkaConsumerEnabled) {
        this.kafkaConsumerEnabled = kafkaConsumerEnabled;
    }

    public void setKafkaProducerEnabled(boolean kafkaProducerEnabled) {
        this.kafkaProducerEnabled = kafkaProducerEnabled;
    }

    /**
     * An enabled side needs its brokers; the consumer also needs its topic.
     */
    public void validate() {
        if (kafkaProducerEnabled && Strings.isNullOrEmpty(kafkaProducerBrokerList)) {
            throw new IllegalStateException("Cloning producer is enabled but shadowKafkaProducerBrokerList is not set");
        }
        if (kafkaConsumerEnabled && (Strings.isNullOrEmpty(kafkaConsumerBrokerList)
                || Strings.isNullOrEmpty(kafkaConsumerTopic))) {
            throw new IllegalStateException(
                    "Cloning consumer is enabled but shadowKafkaConsumerBrokerList or shadowKafkaConsumerTopic is not set");
        }
    }

    @Override
    public String toString() {
        return "CloningConfig{producerEnabled=" + kafkaProducerEnabled + ", producerBrokers=" + kafkaProducerBrokerList
                + ", producerZookeeper=" + producerZookeeperConnect + ", consumerEnabled=" + kafkaConsumerEnabled
                + ", consumerBrokers=" + kafkaConsumerBrokerList + ", consumerZookeeper=" + consumerZookeeperConnect
                + ", consumerTopic=" + kafkaConsumerTopic + "}";
    }
}
