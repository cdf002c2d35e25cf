// Stand-in for the maker's model library (not available): runtime state of a node.
package com.pelvanix.model.vrni.node;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PropertyBag;

public class InfraNodeRuntime extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private long usedDataDiskInMB;
    private double dailyDiskConsumptionRate;
    private String supportTunnelStatus;
    private boolean supportServerReachable;
    private String perfTelemetryStatus;
    private boolean perfTelemServerReachable;
    private boolean upgradeServerReachable;
    private long lastActiveTime;
    private PropertyBag propertyBag;

    public long getUsedDataDiskInMB() {
        return usedDataDiskInMB;
    }

    public void setUsedDataDiskInMB(long usedDataDiskInMB) {
        this.usedDataDiskInMB = usedDataDiskInMB;
    }

    public double getDailyDiskConsumptionRate() {
        return dailyDiskConsumptionRate;
    }

    public void setDailyDiskConsumptionRate(double dailyDiskConsumptionRate) {
        this.dailyDiskConsumptionRate = dailyDiskConsumptionRate;
    }

    public String getSupportTunnelStatus() {
        return supportTunnelStatus;
    }

    public void setSupportTunnelStatus(String supportTunnelStatus) {
        this.supportTunnelStatus = supportTunnelStatus;
    }

    public void setSupportServerReachable(boolean supportServerReachable) {
        this.supportServerReachable = supportServerReachable;
    }

    public void setPerfTelemetryStatus(String perfTelemetryStatus) {
        this.perfTelemetryStatus = perfTelemetryStatus;
    }

    public void setPerfTelemServerReachable(boolean perfTelemServerReachable) {
        this.perfTelemServerReachable = perfTelemServerReachable;
    }

    public void setUpgradeServerReachable(boolean upgradeServerReachable) {
        this.upgradeServerReachable = upgradeServerReachable;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }
}
