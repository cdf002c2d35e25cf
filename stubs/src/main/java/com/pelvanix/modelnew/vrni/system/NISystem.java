// Stand-in for the maker's model library (not available): deployment-wide system entity.
package com.pelvanix.modelnew.vrni.system;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

public class NISystem extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private String name;
    private String version;
    private long registeredTimestamp;
    private long lastUpdatedTimestamp;
    private long lastUpgradeTimestamp;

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

    private final Set<Reference> proxyNodes = new LinkedHashSet<>();

    public void addProxyNode(Reference proxyNode) {
        proxyNodes.add(proxyNode);
    }

    public void removeProxyNode(Reference proxyNode) {
        proxyNodes.remove(proxyNode);
    }

    private final Set<Reference> platformNodes = new LinkedHashSet<>();

    public void addPlatformNode(Reference platformNode) {
        platformNodes.add(platformNode);
    }

    public void removePlatformNode(Reference platformNode) {
        platformNodes.remove(platformNode);
    }
}
