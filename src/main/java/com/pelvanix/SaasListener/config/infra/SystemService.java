/*
 * Maintains the NI system entity, stored under the super tenant id, and one tenant system for each
 * other customer, all as canonical records in the config store. addNodeToSystem and
 * removeNodeFromSystem are the entry points used by the node adaptor. They load the system,
 * creating it on the first add, and update its platform or proxy references. For non-platform
 * nodes they also update the owning customer's tenant system before the system is saved. Every
 * public method is synchronized on the service instance, and lookups use the first record returned
 * for the object type.
 */
package com.pelvanix.SaasListener.config.infra;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.model.vrni.system.NITenantSystem;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemService {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private ConfigStore configStore;
    private CustomerIdService cidService;
    /**
     * Name given to every NI system and tenant system this service creates.
     */
    private static final String ENTITY_NAME = "NI-System";

    public SystemService(ConfigStore configStore, CustomerIdService cidService) {
        this.configStore = configStore;
        this.cidService = cidService;
    }

    public synchronized NISystem getNISystem(long time) throws Exception {
        int cid = cidService.getSuperTenantId();
        Iterable<NISystem> niSystems = ConfigStoreUtils
                .retrieveAllAtAsync(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                        ObjectType.NI_SYSTEM.getNumber(), NISystem.class, time, cid)
                .get();
        // Only the first record the store returns is used; otherwise the method returns null.
        NISystem niSystem = NullOrEmpty.isFalse(niSystems) ? niSystems.iterator().next() : null;
        logger.info("NISystem {}", niSystem);

        return niSystem;
    }

    public synchronized NITenantSystem getTenantSystem(int cid, long time) throws Exception {

        Iterable<NITenantSystem> niTenantSystems = ConfigStoreUtils
                .retrieveAllAtAsync(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                        ObjectType.NI_TENANT_SYSTEM.getNumber(), NITenantSystem.class, time, cid)
                .get();
        NITenantSystem niTenantSystem = NullOrEmpty.isFalse(niTenantSystems) ? niTenantSystems.iterator().next() : null;
        logger.info("NITenantSystem {}", niTenantSystem);

        return niTenantSystem;
    }

    public synchronized void saveTenantSystem(int cid, NITenantSystem niTenantSystem, long time) throws Exception {
        logger.info("saveTenantSystem -> cid: {}, NITenantSystem: {}", cid, niTenantSystem);
        ConfigStoreUtils.store(cid, configStore, niTenantSystem, BaseCoreEntity.PropertyName._canonical.name(), time,
                true);
    }

    /**
     * Proxies of the super tenant belong only to the NI system, so the method returns before any
     * tenant system is loaded or created. Other proxies are added to their customer's tenant
     * system, which is created on demand, and then saved.
     */
    public synchronized void addNodeToTenantSystem(Reference proxyNodeRef, long time) throws Exception {
        logger.info("adding node {} to Ni Tenant System ", proxyNodeRef);
        if (cidService.getSuperTenantId() == proxyNodeRef.getModelKey().getCustomerId()) {
            return;
        }
        int cid = proxyNodeRef.getModelKey().getCustomerId();
        NITenantSystem niTenantSystem = getOrCreateTenantSystem(cid, time);
        niTenantSystem.addProxyNode(proxyNodeRef);

        saveTenantSystem(cid, niTenantSystem, time);
    }

    /**
     * A missing tenant system is saved right away with a random guid, so a caller that then
     * changes it, as addNodeToTenantSystem does, saves it a second time.
     */
    public synchronized NITenantSystem getOrCreateTenantSystem(int customerId, long time) throws Exception {
        NITenantSystem niTenantSystem = getTenantSystem(customerId, time);
        if (null == niTenantSystem) {
            niTenantSystem = new NITenantSystem();
            niTenantSystem.setName(ENTITY_NAME);
            niTenantSystem.setObjectGuid(UUID.randomUUID().toString());
            saveTenantSystem(customerId, niTenantSystem, time);
        }
        return niTenantSystem;
    }

    /**
     * Nodes of the super tenant are skipped, as in addNodeToTenantSystem, and a customer with no
     * tenant system is left unchanged.
     */
    public synchronized void removeNodeFromTenantSystem(ModelKey modelKey, long time) throws Exception {
        if (cidService.getSuperTenantId() == modelKey.getCustomerId()) {
            return;
        }
        NITenantSystem niTenantSystem = getTenantSystem(modelKey.getCustomerId(), time);
        // No tenant system means no entry to remove.
        if (null == niTenantSystem) {
            return;
        }
        Reference ref = new Reference(modelKey);
        logger.info("removing node {} from Tenant System ", ref);
        niTenantSystem.removeProxyNode(ref);
        saveTenantSystem(modelKey.getCustomerId(), niTenantSystem, time);

    }

    /**
     * Removes both the canonical and the _denorm records of the customer's tenant system; the
     * tenant system must exist at time, because its model key is read directly.
     */
    public synchronized void deleteNITenantSystem(int tenantCid, long time) throws Exception {
        NITenantSystem niTenantSystem = getTenantSystem(tenantCid, time);
        ModelKey modelKey = niTenantSystem.getModelKey();
        logger.info("delete ITenantSystem -> mk {}", modelKey);
        ConfigStoreUtils.delete(tenantCid, configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), time,
                true);
        ConfigStoreUtils.delete(tenantCid, configStore, modelKey, BaseCoreEntity.PropertyName._denorm.name(), time,
                true);
    }

    public synchronized void saveNISystem(NISystem niSystem, long time) throws Exception {
        int cid = cidService.getSuperTenantId();
        logger.info("saveNISystem -> cid: {}, NISystem: {}", cid, niSystem);
        ConfigStoreUtils.store(cid, configStore, niSystem, BaseCoreEntity.PropertyName._canonical.name(), time, true);
    }

    /**
     * With no stored system, a new one is built the first time a node is added, taking its
     * registration and timestamps from that node.
     */
    public synchronized void addNodeToSystem(InfraNode node, long time) throws Exception {
        NISystem niSystem = getNISystem(time);
        if (null == niSystem) {
            niSystem = new NISystem();
            niSystem.setName(ENTITY_NAME);
            niSystem.setRegisteredTimestamp(node.getRegisteredTimestamp());
            niSystem.setLastUpdatedTimestamp(node.getLastUpdatedTimestamp());
            niSystem.setLastUpgradeTimestamp(node.getLastUpgradeTimestamp());
            niSystem.setObjectGuid(UUID.randomUUID().toString());
        }
        Reference ref = new Reference(node.getModelKey());
        logger.info("adding node {} to System ", ref);
        // Only PLATFORM_NODE counts as a platform node; any other object type is treated as a
        // proxy, added to the proxy list and to its tenant system.
        if (node.getModelKey().getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
            niSystem.addPlatformNode(ref);
            String oldVersion = niSystem.getVersion();
            // The system's version and its update and upgrade timestamps take this node's values
            // when the system has no version yet or when versionGreaterOrEqual(oldVersion, node
            // version) returns true. Otherwise they keep their stored values, but the node
            // reference is still added.
            if (oldVersion == null || CommonUtils.versionGreaterOrEqual(oldVersion, node.getVersion())) {
                // setting the latest version of platform node to NI System
                niSystem.setVersion(node.getVersion());
                niSystem.setLastUpdatedTimestamp(node.getLastUpdatedTimestamp());
                niSystem.setLastUpgradeTimestamp(node.getLastUpgradeTimestamp());
            }
        } else {
            niSystem.addProxyNode(ref);
            addNodeToTenantSystem(ref, time);
        }
        // The NI system is saved after its membership changes; for proxies the tenant system has
        // already been saved by then.
        saveNISystem(niSystem, time);
    }

    /**
     * Counterpart of addNodeToSystem, but it never creates a system, so one must exist at time.
     * Removing a proxy also updates its tenant system before the NI system is saved.
     */
    public synchronized void removeNodeFromSystem(ModelKey modelKey, long time) throws Exception {
        NISystem system = getNISystem(time);
        Reference ref = new Reference(modelKey);
        logger.info("removing node {} from System ", ref);
        if (modelKey.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
            system.removePlatformNode(ref);
        } else {
            system.removeProxyNode(ref);
            removeNodeFromTenantSystem(modelKey, time);
        }
        saveNISystem(system, time);

    }

}
