// Stand-in for the maker's model library (not available): base of platform and proxy node entities.
package com.pelvanix.model.vrni.node;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

import java.util.HashSet;
import java.util.Set;

public class InfraNode extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private String iid;
    private String name;
    private String version;
    private long registeredTimestamp;
    private long lastUpdatedTimestamp;
    private long lastUpgradeTimestamp;
    private Set<IpAddress> ipAddresses = new HashSet<>();
    private int memoryMB;
    private CPUInfo cpuInfo;
    private long totalDataDiskInMB;
    private long totalDiskInMB;
    private Reference manager;

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getRegisteredTimestamp() {
        return registeredTimestamp;
    }

    public void setRegisteredTimestamp(long registeredTimestamp) {
        this.registeredTimestamp = registeredTimestamp;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public long getLastUpgradeTimestamp() {
        return lastUpgradeTimestamp;
    }

    public void setLastUpgradeTimestamp(long lastUpgradeTimestamp) {
        this.lastUpgradeTimestamp = lastUpgradeTimestamp;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public long getTotalDataDiskInMB() {
        return totalDataDiskInMB;
    }

    public void setTotalDataDiskInMB(long totalDataDiskInMB) {
        this.totalDataDiskInMB = totalDataDiskInMB;
    }

    public long getTotalDiskInMB() {
        return totalDiskInMB;
    }

    public void setTotalDiskInMB(long totalDiskInMB) {
        this.totalDiskInMB = totalDiskInMB;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }
}
