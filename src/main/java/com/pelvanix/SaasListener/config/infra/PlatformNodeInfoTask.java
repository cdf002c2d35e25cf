/*
 * Gathers this platform node's info on each run, with a timeout, and publishes it as a node config
 * message only when its content has changed. The change test hashes the serialized info with SHA-1
 * and compares the result with the hash of the last published message. That hash is kept in a
 * static field, so every instance of the task in the JVM shares it.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.pelvanix.common.LinuxCommandExecutor;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NodeInfoFetcher;
import com.pelvanix.infra.NodeInfoCollector;
import com.pelvanix.model.protobufs.InfraNodeInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformNodeInfoTask implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(PlatformNodeInfoTask.class);
    private final Integer customerId;
    private final long timeOutMillis;
    private final InfraChangeEventsPublisher publisher;
    /**
     * Hash of the last info that was published; it is null before the first publish, so the first
     * run that gets info always publishes.
     */
    private static HashCode infraNodeInfoHash;
    private NodeInfoCollector nodeInfoCollector = new NodeInfoCollector();

    public PlatformNodeInfoTask(Integer customerId, long timeOutMillis, InfraChangeEventsPublisher publisher) {
        this.customerId = customerId;
        this.timeOutMillis = timeOutMillis;
        this.publisher = publisher;
    }

    @VisibleForTesting
    public void setNodeInfoCollector(NodeInfoCollector nodeInfoCollector) {
        this.nodeInfoCollector = nodeInfoCollector;
    }

    @Override
    public void run() {

        try {
            LinuxCommandExecutor commandExecutor = new LinuxCommandExecutor();
            NodeInfoFetcher nodeInfoFetcher = new NodeInfoFetcher(commandExecutor);
            InfraNodeInfo infraNodeInfo = nodeInfoCollector.getInfraNodeInfo(nodeInfoFetcher, false, timeOutMillis);
            // The node id from system properties is used as both the source id and the hash key of
            // the message.
            String nodeId = CommonUtils.getIIDFromSystemProperties();
            if (null == infraNodeInfo) {
                return;
            }
            logger.info("InfraNodeInfo :{}", infraNodeInfo.toString());
            // Get Hash of node object and check if there is any change.
            HashCode currentHash = Hashing.sha1().newHasher().putBytes(infraNodeInfo.toByteArray()).hash();
            if (null == currentHash || !currentHash.equals(infraNodeInfoHash)) {
                SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
                builder.setSourceId(nodeId).setCustomerId(customerId).setHashKey(nodeId)
                        .setTimestamp(System.currentTimeMillis()).setType("com.pelvanix.core.infra.node.config")
                        .addPayloads(infraNodeInfo.toByteString());
                SelfDescribingMessageDO sdm = builder.build();
                publisher.publishSDM(sdm);
                // Stored only after publishSDM returns, so if publishing throws, the next run
                // still sees a different hash and tries again.
                infraNodeInfoHash = currentHash;
            } else {
                logger.info("suppressing update as hash key is same {}", currentHash);
            }
        } catch (Exception e) {
            // Every failure, whether in collection, hashing or publishing, is logged here, so run
            // never throws.
            logger.error("failed publish node Info ", e);
        }

    }

}
