/*
 * Publishes infra change events to Kafka. publishChangeSDMs drains the process-wide
 * ChangeEventQueue, converts the events into SDMs tagged with this publisher's id, and passes each
 * one to publishSDM. publishSDM sends each SDM to the out stream that the SDM graph config assigns
 * to its customer and type. Errors are logged and not rethrown, so callers never see a failure.
 */
package com.pelvanix.SaasListener.config.infra;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.grid.sdmgraph.SDMGraphConfig;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.List;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish SDM on change of InfraConfig
 */
public class InfraChangeEventsPublisher {
    private static final Logger logger = LoggerFactory.getLogger(InfraChangeEventsPublisher.class);

    private final KafkaSdmPublisher publisher;
    /**
     * The id and the graph config are read once from the publisher at construction and reused for
     * every message.
     */
    private final String            ID;
    private final SDMGraphConfig    sdmGraphConfig;

    public InfraChangeEventsPublisher(KafkaSdmPublisher publisher) {
        this.publisher = publisher;
        this.ID = publisher.getId();
        this.sdmGraphConfig = publisher.getSdmGraphConfig();
    }

    /**
     * publishes all  sdms on change of infra config
     */
    public void publishChangeSDMs() {
        try {
            List<ChangeEvent> changeEvents = ChangeEventQueue.getInstance().drain();
            if (NullOrEmpty.isFalse(changeEvents)) {
                List<SelfDescribingMessageDO> changeSdms = ChangeEventUtils.convertChangeEventsToSDMs(ID, changeEvents);
                // publishSDM catches its own errors, so one failing SDM does not stop the rest of
                // the batch.
                for (SelfDescribingMessageDO sdm : changeSdms) {
                    this.publishSDM(sdm);
                }
            }
        } catch (Exception e) {
            logger.error("Failed in publishing change sdms");
        }
    }

    /**
     * publish change sdm to kafka
     */
    public void publishSDM(SelfDescribingMessageDO sdm) {
        try {
            ProducerRecord<String, byte[]> producerRecord = getProducerRecord(sdm);
            if (producerRecord != null) {
                publisher.writeSdmToKafka(producerRecord);
            }
        } catch (Exception e) {
            logger.error("Failed in publishing change sdms");
        }
    }

    /**
     * build the kafka producer record for the sdm, null if it has no out stream
     */
    private ProducerRecord<String, byte[]> getProducerRecord(final SelfDescribingMessageDO sdm) {
        byte[] sdmBytes = sdm.toByteArray();
        // The SDM's hash key becomes the Kafka record key.
        String key = sdm.getHashKey();
        String sdmType = sdm.getType();
        int cid = sdm.getCustomerId();
        // The out stream is chosen by customer id and SDM type; when there is none, null is
        // returned and publishSDM skips the write.
        String outStream = sdmGraphConfig.getSDMPublisherConfig().getOutstreamForSDM(cid, sdmType);
        if (NullOrEmpty.isTrue(outStream)) {
            logger.error("ID={}, No outStream for SDM={}. Ignoring", ID, sdm);
            return null;
        }
        return publisher.getProducerRecord(key, outStream, sdmBytes);
    }
}
