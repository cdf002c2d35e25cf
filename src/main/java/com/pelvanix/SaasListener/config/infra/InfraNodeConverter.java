/*
 * Converts between the RPC NodeInfo description of a platform or proxy node and the stored
 * InfraNode model object, in both directions. toInfraNode fills a caller-supplied InfraNode from a
 * NodeInfo: it resolves or creates a GUID for the node id through NodeIdService, takes or builds a
 * model key via the ConfigStore, refreshes the address, name, memory, CPU and disk fields, and
 * stamps an upgrade time from the installed version read by getVersion. fromInfraNode goes the
 * other way and builds a fresh NodeInfo from a stored node.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.model.vrni.node.PlatformNode;
import com.pelvanix.saasrpc.interfaces.DiskStats;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.servicemgmt.versioncontrol.LocalVersionControl;
import com.pelvanix.servicemgmt.versioncontrol.NodeVersionStatus;
import com.pelvanix.storage.config.ConfigStore;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfraNodeConverter {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private ConfigStore configStore;
    private NodeIdService nodeIdService;

    public InfraNodeConverter(final ConfigStore configStore, final NodeIdService nodeIdService) {
        this.configStore = configStore;
        this.nodeIdService = nodeIdService;
    }

    /**
     * Mutates and returns the same node it is given. Any node type other than PLATFORM_VM is
     * treated as a proxy node.
     */
    InfraNode toInfraNode(final NodeInfo nodeInfo, final InfraNode node) {
        logger.info("nodeInfo : {}", nodeInfo);
        final ObjectType ot;
        if (nodeInfo.getNodeType() == NodeType.PLATFORM_VM) {
            ot = ObjectType.PLATFORM_NODE;
        } else {
            ot = ObjectType.PROXY_NODE;
        }
        // The customer id must be a numeric string; otherwise parseInt throws
        // NumberFormatException before anything is changed.
        final int cid = Integer.parseInt(nodeInfo.getCustomerId());
        String guid = this.nodeIdService.getGUIDFromIID(cid, nodeInfo.getNodeId());
        // With no GUID mapped to this node id yet, a random UUID is generated and stored so later
        // calls resolve to the same GUID; a storage failure is rethrown unchecked by
        // Throwables.propagate, aborting the conversion.
        if (NullOrEmpty.isTrue(guid)) {
            guid = UUID.randomUUID().toString();
            try {
                this.nodeIdService.storeMapping(cid, nodeInfo.getNodeId(), guid);
            } catch (final Exception e) {
                Throwables.propagate(e);
            }
        }
        // A model key carried in the NodeInfo takes precedence; otherwise one is looked up or
        // created from the customer id, GUID and object type.
        if (nodeInfo.getModelKey() != null) {
            node.setModelKey(new ModelKey(nodeInfo.getModelKey()));
        } else {
            node.setModelKey(ModelUtils.getOrCreateModelKey(cid, guid, ot, this.configStore));
        }
        node.setIid(nodeInfo.getNodeId());
        node.setRegisteredTimestamp(nodeInfo.getRegisteredTimestamp());
        node.setLastUpdatedTimestamp(nodeInfo.getLastUpdatedTimestamp());
        final String ip = nodeInfo.getIpAddress();
        String oldIp = null;
        boolean isNameChangeRequired = false;
        // The first element of the existing address set counts as the old IP, used below to detect
        // an address change.
        if (NullOrEmpty.isFalse(node.getIpAddresses())) {
            oldIp = node.getIpAddresses().iterator().next().getIpAddress();
        }
        // Only a non-null IPv4 address replaces the address set, as a single /32 entry; a null or
        // IPv6 address keeps the old set and leaves isNameChangeRequired false.
        if (ip != null && IpAddressUtils.isIPv4Address(ip)) {
            node.setIpAddresses(Sets.newHashSet(IpAddress.create(ip, 32)));
            //Change platform name if not updated by customer
            isNameChangeRequired = !ip.equals(oldIp);
        }
        String name = nodeInfo.getName();
        if (NullOrEmpty.isTrue(name)) {
            name = com.pelvanix.model.core.utils.ModelUtils.getDefaultNodeName(nodeInfo.getNodeType() == NodeType.PROXY_VM, ip);
        } else if (isNameChangeRequired && NullOrEmpty.isFalse(oldIp) && name.equals(com.pelvanix.model.core.utils.ModelUtils.getDefaultNodeName(nodeInfo.getNodeType() == NodeType.PROXY_VM, oldIp))) {
            //scenario: platform vm has private ipaddres resulting name to be nodeip-<old address>
            //and platform vm gets new IP Address received does not matches old IP Address.
            name = com.pelvanix.model.core.utils.ModelUtils.getDefaultNodeName(nodeInfo.getNodeType() == NodeType.PROXY_VM, ip);
        }
        node.setName(name);
        // Integer division drops any remainder: 3,221,225,472 bytes gives 3072 MB. toIntExact
        // throws ArithmeticException if the result exceeds the int range.
        node.setMemoryMB(Math.toIntExact(nodeInfo.getRamInBytes() / (1024 * 1024)));
        // The existing CPUInfo is reused so its other fields survive and only the core count is
        // overwritten.
        CPUInfo cpuInfo = node.getCpuInfo();
        if (cpuInfo == null) {
            cpuInfo = new CPUInfo();
        }
        cpuInfo.setCpuCores(nodeInfo.getAvailableProcessors());
        node.setCpuInfo(cpuInfo);
        final DiskStats diskStats = nodeInfo.getDiskStats();
        if (null != diskStats) {
            // Zero or negative disk sizes are ignored, so previously stored sizes are kept.
            if (diskStats.getTotalDataDiskInMB() > 0) {
                node.setTotalDataDiskInMB(diskStats.getTotalDataDiskInMB());
            }
            if (diskStats.getTotalDiskInMB() > 0) {
                node.setTotalDiskInMB(diskStats.getTotalDiskInMB());
            }
        }
        // Set Node Upgrade Timestamp
        final String currentVersion = this.getVersion(nodeInfo.getNodeId());
        // A missing saved version counts as an upgrade, an equal one does not, and otherwise the
        // outcome is the result of versionGreaterOrEqual with the saved version first. When no
        // current version can be read, the else branch restamps the upgrade time on every call and
        // leaves the version unchanged.
        if (NullOrEmpty.isFalse(currentVersion)) {
            final String savedVersion = node.getVersion();
            final boolean isUpgraded;
            if (NullOrEmpty.isTrue(savedVersion)) {
                isUpgraded = true;
            } else if (savedVersion.equals(currentVersion)) {
                isUpgraded = false;
            } else {
                isUpgraded = CommonUtils.versionGreaterOrEqual(savedVersion, currentVersion);
            }
            // The version and the upgrade timestamp change together, only when an upgrade is
            // detected.
            if (isUpgraded) {
                node.setLastUpgradeTimestamp(Clock.instance().getCurrentTimeMillis());
                node.setVersion(currentVersion);
            }
        } else {
            node.setLastUpgradeTimestamp(Clock.instance().getCurrentTimeMillis());
        }
        return node;
    }

    /**
     * Returns null for a null node. Otherwise the node must have a model key, and PlatformNode
     * instances map to PLATFORM_VM while every other node maps to PROXY_VM.
     */
    NodeInfo fromInfraNode(final InfraNode node) {
        if (null == node) {
            return null;
        }
        final NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setCustomerId(String.valueOf(node.getModelKey().getCustomerId()));
        nodeInfo.setName(node.getName());
        nodeInfo.setNodeId(node.getIid());
        nodeInfo.setNodeType(node instanceof PlatformNode ? NodeType.PLATFORM_VM : NodeType.PROXY_VM);
        nodeInfo.setRegisteredTimestamp(node.getRegisteredTimestamp());
        nodeInfo.setLastUpdatedTimestamp(node.getLastUpdatedTimestamp());
        if (!node.getIpAddresses().isEmpty()) {
            nodeInfo.setIpAddress(node.getIpAddresses().iterator().next().getIpAddress());
        }
        // Long multiplication keeps large values from overflowing int: 3072 MB gives 3,221,225,472
        // bytes.
        nodeInfo.setRamInBytes(node.getMemoryMB() * 1024L * 1024L);
        final CPUInfo cpuInfo = node.getCpuInfo();
        if (cpuInfo != null) {
            nodeInfo.setAvailableProcessors(cpuInfo.getCpuCores());
        }
        // DiskStats is created only when a positive size exists, so a node without disk sizes
        // yields a NodeInfo with no disk stats.
        if (node.getTotalDataDiskInMB() > 0) {
            if (null == nodeInfo.getDiskStats()) {
                nodeInfo.setDiskStats(new DiskStats());
            }
            nodeInfo.getDiskStats().setTotalDataDiskInMB(node.getTotalDataDiskInMB());
        }
        if (node.getTotalDiskInMB() > 0) {
            if (null == nodeInfo.getDiskStats()) {
                nodeInfo.setDiskStats(new DiskStats());
            }
            nodeInfo.getDiskStats().setTotalDiskInMB(node.getTotalDiskInMB());
        }
        nodeInfo.setModelKey(node.getModelKey().getKey());
        return nodeInfo;
    }

    /**
     * Builds the version as the installed name, a dot, then the installed number. Returns null
     * when no status is stored or when the lookup throws, since the exception is only logged.
     */
    private String getVersion(final String IID) {
        final String deploymentId = CommonUtils.getDIDFromSystemProperties();
        String version = null;
        try {
            final NodeVersionStatus nodeVersionStatus = LocalVersionControl.getNodeVersionStatus(this.configStore.getKeyValStore(), deploymentId, IID);
            if (null != nodeVersionStatus) {
                version = nodeVersionStatus.getInstalled().getName();
                version = version.concat(".").concat(nodeVersionStatus.getInstalled().getNumber());
            }
        } catch (final Exception e) {
            logger.error(String.format("Failed getting node version for node %s", IID), e);
        }
        return version;
    }
}
