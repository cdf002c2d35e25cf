/*
 * Stores platform and proxy node records in the config store and keeps the NI system, the
 * per-tenant systems and the change events in step with them. saveNode finds the customer id and
 * guid for a node id and loads the stored node, or starts an empty one if none is stored. It
 * merges the incoming NodeInfo through the converter, then hands off to saveInfraNode, which
 * stores the node, registers it with SystemService and publishes an association message and change
 * events. getNode runs the lookup the other way and adds runtime disk figures, while deleteNode
 * removes the records, the system membership and the key-value entries. The public node methods
 * are synchronized on the adaptor instance, and niSystemRef is a cache they all share.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.model.vrni.node.InfraNodeRuntime;
import com.pelvanix.model.vrni.node.PlatformNode;
import com.pelvanix.model.vrni.node.ProxyNode;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.saasrpc.interfaces.DiskStats;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStorageAdaptor implements INodeAdaptor {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Object-type numbers of data sources that addDSToCollector skips; a data source whose model
     * key has one of these types is never added to a proxy node.
     */
    private Set<Integer> hiddenDs = Sets.newHashSet(917, 965, 920, 918);
    private ConfigStore configStore;
    private InfraNodeConverter converter;
    private CustomerIdService cIdService;
    private SystemService systemService;
    private NodeIdService nodeIdService;
    private InfraChangeEventsPublisher publisher;
    
    /**
     * Reference to the NI system, filled lazily by saveNode the first time it builds a new node
     * and finds a system. Until then it is null, publishAssociationSDM sends nothing and new nodes
     * get a null manager.
     */
    public Reference niSystemRef;

    public NodeStorageAdaptor(ConfigStore configStore, InfraNodeConverter converter,
            CustomerIdService customerIdService, NodeIdService nodeIdService, InfraChangeEventsPublisher publisher) {
        this.configStore = configStore;
        this.converter = converter;
        this.cIdService = customerIdService;
        this.publisher = publisher;
        this.nodeIdService = nodeIdService;
        // The SystemService is built here rather than passed in, so it uses the same config store
        // and customer id service as this adaptor.
        this.systemService = new SystemService(configStore, cIdService);
    }

    /**
     * Creates or updates a node from a report. Proxy VMs map to PROXY_NODE and all other node
     * types to PLATFORM_NODE. The customer id from the id service is written back into nodeInfo
     * before conversion, so the converted node is built from a NodeInfo that carries it.
     */
    @Override
    public synchronized void saveNode(int tenantCid, NodeInfo nodeInfo, long time) throws Exception {
        Preconditions.checkNotNull(nodeInfo, "Node object can't be null");
        Preconditions.checkNotNull(nodeInfo.nodeId, "Node ID can't be null");
        logger.info("saveNode ID:{}", nodeInfo.nodeId);
        boolean isProxy = false;
        ObjectType objectType = ObjectType.PLATFORM_NODE;
        if (nodeInfo.getNodeType() == NodeType.PROXY_VM) {
            isProxy = true;
            objectType = ObjectType.PROXY_NODE;
        }
        int cid = cIdService.getCustomerIdForNode(tenantCid, nodeInfo.nodeId, isProxy);
        nodeInfo.setCustomerId(String.valueOf(cid));
        String guid = nodeIdService.getGUIDFromIID(cid, nodeInfo.nodeId);

        InfraNode baseNode = null;
        if (null != guid) {
            ModelKey mk = ModelUtils.getModelKey(cid, guid, objectType, configStore);
            baseNode = getInfraNode(mk, time);
        }
        // No guid for this node id, or no stored node under it (deleteNode keeps the guid), means a
        // first registration or a new one, so start from an empty node of the right kind.
        if (null == baseNode) {
            baseNode = isProxy ? new ProxyNode() : new PlatformNode();
            // The system lookup repeats only while no system has been found; once the reference is
            // cached, later new nodes reuse it without another config store query.
            if (null == niSystemRef) {
                NISystem niSystem = systemService.getNISystem(time);
                if(null != niSystem) {
                    niSystemRef = new Reference(niSystem.getModelKey());
                }
            }
            baseNode.setManager(niSystemRef);
        }

        baseNode.getVersion();

        InfraNode node = converter.toInfraNode(nodeInfo, baseNode);

        saveInfraNode(cid, node, time);

    }

    /**
     * Platform nodes are looked up under the super tenant id whatever tenantCid is, while proxies
     * resolve their own customer id. Returns null when no guid is known for the node id; otherwise
     * it returns the converter's result with runtime disk figures added.
     */
    @Override
    public synchronized NodeInfo getNode(int tenantCid, String nodeId, boolean isProxy, long time) throws Exception {
        ObjectType objectType;
        int cid;
        if (isProxy) {
            objectType = ObjectType.PROXY_NODE;
            cid = cIdService.getCustomerIdForNode(tenantCid, nodeId, true);
        } else {
            objectType = ObjectType.PLATFORM_NODE;
            cid = cIdService.getSuperTenantId();
        }

        String guid = nodeIdService.getGUIDFromIID(cid, nodeId);
        if (null == guid) {
            return null;
        }
        ModelKey mk = ModelUtils.getModelKey(cid, guid, objectType, configStore);

        InfraNode node = getInfraNode(mk, time);
        NodeInfo nodeInfo = converter.fromInfraNode(node);

        InfraNodeRuntime runtime = getInfraNodeRuntime(mk);

        // Disk figures are copied only when the runtime reports a positive used size. For example,
        // a runtime with 2048 MB used writes 2048 and its daily rate into the node's DiskStats,
        // creating one if the converter left none, while a runtime with 0 leaves the converted
        // stats untouched.
        if (null != nodeInfo && null != runtime && runtime.getUsedDataDiskInMB() > 0) {
            DiskStats diskStats = nodeInfo.getDiskStats();
            if (null == diskStats) {
                diskStats = new DiskStats();
                nodeInfo.setDiskStats(diskStats);
            }

            diskStats.setUsedDataDiskInMB(runtime.getUsedDataDiskInMB());
            diskStats.setDailyDiskConsumptionRate(runtime.getDailyDiskConsumptionRate());
        }

        return nodeInfo;
    }

    /**
     * Removes a node in a fixed order: the canonical record, its entry in the NI and tenant
     * systems, the _denorm record, then the secret and certificate keys, and last a change event.
     * The customer id is chosen the same way as in getNode.
     */
    @Override
    public synchronized void deleteNode(int tenantCid, String nodeId, boolean isProxy, long time) throws Exception {
        ObjectType objectType;
        int cid;
        if (isProxy) {
            objectType = ObjectType.PROXY_NODE;
            cid = cIdService.getCustomerIdForNode(tenantCid, nodeId, true);
        } else {
            objectType = ObjectType.PLATFORM_NODE;
            cid = cIdService.getSuperTenantId();
        }
        String guid = nodeIdService.getGUIDFromIID(cid, nodeId);
        ModelKey modelKey = ModelUtils.getModelKey(cid, guid, objectType, configStore);
        logger.info("deleteNode -> mk {}", modelKey);
        ConfigStoreUtils.delete(cid, configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), time, true);
        systemService.removeNodeFromSystem(modelKey, time);
        // delete _denorm
        ConfigStoreUtils.delete(cid, configStore, modelKey, BaseCoreEntity.PropertyName._denorm.name(), time, true);

        deleteEntriesFromKV(cid, nodeId, isProxy);

        processChangeEvent();
    }

    /**
     * Deletes the node's secret key (the collector secret for proxies, the platform secret
     * otherwise) and then its certificate key. Any exception is logged and swallowed, so a failed
     * key-value cleanup never fails deleteNode after the config records are gone. If the first
     * delete throws, the certificate delete is skipped.
     */
    private void deleteEntriesFromKV(int customerId, String nodeId, boolean isProxy) {
        try {
            String cid = String.valueOf(customerId);
            ConfigStore.KeyValueStore kvStore = configStore.getKeyValStore();
            String keyForNodeSecret;
            if (isProxy) {
                keyForNodeSecret = SaasKeyValKeys.getKeyForCollectorSecret(cid, nodeId);
            } else {
                keyForNodeSecret = SaasKeyValKeys.getKeyForPlatformSecret(customerId, nodeId);
            }
            kvStore.delete(customerId, keyForNodeSecret);
            kvStore.delete(customerId, SaasKeyValKeys.getKeyForCertificate(cid, nodeId));

        } catch (Exception e) {
            logger.error("unable to delete Entries From KV for node: {} for customer: {}, isProxy:{}", nodeId,
                    customerId, isProxy);
        }
    }

    /**
     * Returns the canonical node stored under the model key as of time, or null when there is
     * none; saveNode relies on that null to start a fresh node.
     */
    public synchronized InfraNode getInfraNode(ModelKey nodeMK, long time) throws Exception {
        Optional<InfraNode> nodeOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, nodeMK,
                InfraNode.class, time);
        return nodeOptional.isPresent() ? nodeOptional.get() : null;
    }

    /**
     * Unlike getInfraNode, this takes no time and passes a fixed 0 to the runtime lookup; it
     * returns null when no runtime object is found.
     */
    public InfraNodeRuntime getInfraNodeRuntime(ModelKey nodeMK) throws Exception {
        Optional<InfraNodeRuntime> nodeOptional = ConfigStoreUtils.retrieveRuntimeObject(configStore, nodeMK,
                InfraNodeRuntime.class, 0);
        return nodeOptional.isPresent() ? nodeOptional.get() : null;
    }

    /**
     * Common save path for saveNode and the data-source methods. It stores the canonical record,
     * updates system membership, then publishes the association message and change events. Events
     * go out only after both store steps succeed, because an exception from either one stops the
     * publishes.
     */
    private synchronized void saveInfraNode(int cid, InfraNode node, long time) throws Exception {
        ConfigStoreUtils.store(cid, configStore, node, BaseCoreEntity.PropertyName._canonical.name(), time, true);
        systemService.addNodeToSystem(node, time);
        logger.info("added Node -> mk {}", node.getModelKey());
        publishAssociationSDM(node.getModelKey(), time);
        processChangeEvent();
    }

    /**
     * Adds a data-source reference to a stored proxy node and saves it again through
     * saveInfraNode, which also publishes events again. The proxy must exist at time, because
     * Guava's Optional.get throws IllegalStateException when the value is absent.
     */
    public synchronized void addDSToCollector(Reference proxyModelKey, ModelKey dsModelKey, long time)
            throws Exception {
        if (hiddenDs.contains(dsModelKey.getObjectType())) {
            // these DS are now hidden from end user..do not add reference in collector
            return;
        }
        int cid = proxyModelKey.getModelKey().getCustomerId();
        ProxyNode proxyNode = ConfigStoreUtils.retrieveCanonicalObject(configStore,
                proxyModelKey.getModelKey(), ProxyNode.class, time)
                .get();
        proxyNode.addDataSource(new Reference(dsModelKey));
        saveInfraNode(cid, proxyNode, time);
        logger.info("added datasource mk {} to proxy node ref {}", dsModelKey, proxyModelKey);
    }

    /**
     * Works like addDSToCollector but without the hidden-type filter, so a data source of any type
     * can be removed; the proxy must exist here as well.
     */
    public synchronized void removeFromCollector(Reference proxyModelKey, ModelKey dsModelKey, long time)
            throws Exception {
        int cid = proxyModelKey.getModelKey().getCustomerId();
        ProxyNode proxyNode = ConfigStoreUtils.retrieveCanonicalObject(configStore,
                proxyModelKey.getModelKey(), ProxyNode.class, time)
                .get();
        proxyNode.removeDataSource(new Reference(dsModelKey));
        saveInfraNode(cid, proxyNode, time);
        logger.info("removed datasource mk {} to proxy node ref {}", dsModelKey, proxyModelKey);
    }

    /**
     * Publishes the pending change messages; it runs at the end of every save through
     * saveInfraNode and at the end of deleteNode.
     */
    private void processChangeEvent() {
        publisher.publishChangeSDMs();
    }

    /**
     * Sends one message linking a node to the NI system. The message is keyed by the system's
     * model key and customer id, and its only payload is the node's serialized model key. Nothing
     * is sent while niSystemRef is null, that is, before this adaptor has found a system.
     */
    private void publishAssociationSDM(ModelKey nodeMk, long time) {
        if(niSystemRef != null) {
            int customerId = niSystemRef.getModelKey().getCustomerId();
            SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
            builder.setSourceId(getClass().getName()).setCustomerId(customerId)
                    .setHashKey(niSystemRef.getModelKey().getKey()).setTimestamp(time)
                    .setType("com.pelvanix.core.infra.NISystem.config")
                    .addPayloads(ByteString.copyFrom(MkDOUtils.mkDO(nodeMk).toByteArray()));
            SelfDescribingMessageDO sdm = builder.build();
            publisher.publishSDM(sdm);
        }
    }

}
