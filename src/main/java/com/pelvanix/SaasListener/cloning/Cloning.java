/*
 * Decides from one key-value entry whether this node clones traffic to a shadow Kafka as producer,
 * as consumer, or not at all. The constructor runs initConfig, which reads the entry, writes the
 * enable flags into the shared CloningConfig, validates it, hands it to the UploadHandler and
 * starts a consumer thread if the consumer role is on. The producer role is resolved lazily and
 * refreshed: getCurrentType goes through a supplier cached for five minutes that re-reads the
 * entry and then starts or stops a single writer thread. That thread drains a bounded queue into
 * shadow Kafka, and addToQueue fills it.
 */
package com.pelvanix.SaasListener.cloning;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.pelvanix.SaasListener.ServiceConfiguration;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.grid.uploadHandler.CloningConfig;
import com.pelvanix.grid.uploadHandler.UploadHandler;
import com.pelvanix.storage.config.ConfigStore;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cloning {

    private static final Logger logger = LoggerFactory.getLogger(Cloning.class);

    /**
     * Also the result of getCurrentType; NONE covers both "nothing enabled" and "producer failed
     * to start".
     */
    public enum Type {
        PRODUCER,
        CONSUMER,
        NONE
    }

    public enum State {
        DISABLED,
        ENABLED
    }

    private final UploadHandler uploadHandler;
    private final ConfigStore.KeyValueStore keyValueStore;
    private final ServiceConfiguration configuration;

    /**
     * Exists only while the producer writer runs; it is null before the first PRODUCER result and
     * after stopCloning.
     */
    private CircularNonBlockingQueue<ProducerRecord<String, byte[]>> circularQueue;
    /**
     * Capacity of the queue, counted in records.
     */
    private static final int CLONING_QUEUE_SIZE = 1000;
    private ExecutorService writerForCloningExec = null;
    private ExecutorService readerForCloningExec = null;

    private Supplier<Type> currentType;
    /**
     * In minutes; a change to the key-value entry reaches the producer side up to this long after
     * it is written.
     */
    private static final int CLONING_ENABLED_CACHE_DUR = 5;

    public Cloning(
        final UploadHandler uploadHandler,
        final ConfigStore.KeyValueStore keyValueStore,
        final ServiceConfiguration configuration) {
        this.uploadHandler = uploadHandler;
        this.keyValueStore = keyValueStore;
        this.configuration = configuration;
        initConfig();
    }

    public void initConfig() {
        final boolean isShadowProducerEnabled = isCloningEnabled(Type.PRODUCER);

        final boolean isShadowConsumerEnabled = isCloningEnabled(Type.CONSUMER);

        final CloningConfig cloningConfig = configuration.getCloningConfig();
        cloningConfig.setKafkaConsumerEnabled(isShadowConsumerEnabled);
        cloningConfig.setKafkaProducerEnabled(isShadowProducerEnabled);

        logger.info("Cloning Config {}", cloningConfig);
        // Runs after both enable flags are set, so it checks the final configuration.
        cloningConfig.validate();

        // Nothing is checked here; the first getCurrentType call runs the check and later calls
        // reuse its result until the five minutes pass.
        this.currentType = Suppliers.memoizeWithExpiration(
            this::getNUpdateProducerCloningStatus,
            CLONING_ENABLED_CACHE_DUR,
            TimeUnit.MINUTES);

        if (uploadHandler != null) {
            uploadHandler.setUpShadowKafka(cloningConfig);
        }

        // The consumer role is decided only here, once; the periodic refresh never starts a
        // consumer.
        if (isShadowConsumerEnabled) {
            readerForCloningExec = getExecutor("cloning-reader-exec");
            readerForCloningExec.submit(uploadHandler::startShadowKafkaConsumer);
        }

        logger.info("Cloning is set-up");
    }

    /**
     * The entry has the form TYPE:STATE. For example, "PRODUCER:ENABLED" gives true for PRODUCER
     * and false for CONSUMER, while a bare "PRODUCER" splits into one part and is logged as
     * malformed. Because there is one entry, at most one role is enabled at a time. A read failure
     * or an empty value gives false.
     */
    private boolean isCloningEnabled(final Type type) {
        if (keyValueStore == null) {
            logger.warn("keyValueStore is not initialised");
            return false;
        }
        boolean enabled = false;
        try {
            final String key = SaasKeyValKeys.getKeyForCloningState();
            logger.info("Cloning State Key {}", key);
            // Blocks on the future until the store answers.
            final String val = keyValueStore.get(0, key).get();
            if (NullOrEmpty.isTrue(val)) {
                return false;
            }
            final String[] strings = val.split(":");
            if (strings.length != 2) {
                logger.error("Malformed value for key {} in keyval", key);
                return false;
            }
            if (!type.name().equals(strings[0])) {
                return false;
            }
            enabled = State.ENABLED.name().equals(strings[1]);
            logger.trace("Cloning Value From DB {} is {}", type.name(), enabled);
        } catch (final InterruptedException | ExecutionException e) {
            logger.error("Failed to getCloningStateForProducer from DB", e);
        }
        return enabled;
    }

    private ExecutorService getExecutor(final String name) {
        return PelvanixExecutors.instance().newSingleThreadExecutor(name);
    }

    /**
     * Called only through the memoized supplier, so it runs at most once per cache period.
     */
    private Type getNUpdateProducerCloningStatus() {
        logger.info("Checking cloning state ...");
        if (isCloningEnabled(Type.PRODUCER)) {
            // The writer is already running, so a repeated refresh keeps it instead of starting it
            // twice.
            if (writerForCloningExec != null) {
                return Type.PRODUCER;
            }

            // The producer is created before the queue and thread; if that fails,
            // writerForCloningExec stays null and the next refresh tries again.
            try {
                uploadHandler.initShadowKafkaProducer();
            } catch (final Exception e) {
                logger.error("Error in initializing shadowKafkaProducer", e);
                return Type.NONE;
            }
            circularQueue = new CircularNonBlockingQueue<>(CLONING_QUEUE_SIZE);
            writerForCloningExec = getExecutor("cloning-writer-exec");
            // The loop blocks on take and forwards each record; it ends only when interrupted,
            // which shutdownNow in stopCloning does, and it restores the interrupt flag before it
            // returns.
            writerForCloningExec.submit(() -> {
                while (true) {
                    try {
                        final ProducerRecord<String, byte[]> msg = circularQueue.take();
                        logger.debug("Read msg from queue topic {}, key {}", msg.topic(), msg.key());
                        uploadHandler.tryWritingToShadowKafka(msg);
                    } catch (InterruptedException e) {
                        logger.debug("Cloning of SDMs thread interrupted", e);
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            });
            logger.info("Started cloning producer");
            return Type.PRODUCER;
        } else if (isCloningEnabled(Type.CONSUMER)) {
            stopCloning();
            return Type.CONSUMER;
        } else {
            stopCloning();
            return Type.NONE;
        }
    }

    /**
     * Does nothing if no writer is running. Interrupting the writer first means no take is in
     * progress while the queue is cleared and the producer is stopped.
     */
    private void stopCloning() {
        if (writerForCloningExec == null) {
            return;
        }

        writerForCloningExec.shutdownNow();
        writerForCloningExec = null;
        circularQueue.clear();
        circularQueue = null;
        uploadHandler.stopShadowProducer();

        logger.info("Stopped cloning producer");
    }

    public Type getCurrentType() {
        return currentType.get();
    }

    /**
     * Needs the producer to be running, because circularQueue is null otherwise; callers check
     * getCurrentType for PRODUCER first.
     */
    public void addToQueue(final ProducerRecord<String, byte[]> message) {
        logger.debug("Sending messages to queue. Current queue length {}", circularQueue.size());
        circularQueue.add(message);
    }
}
