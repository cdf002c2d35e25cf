// Stand-in for the maker's model library (not available): runtime state of a data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.BaseCoreEntity;

public class DataSourceRuntime extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private long lastActiveTime;
    private long lastFlowReportedTime;
    private int vmCount;
    private int flowCount;

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public long getLastFlowReportedTime() {
        return lastFlowReportedTime;
    }

    public void setLastFlowReportedTime(long lastFlowReportedTime) {
        this.lastFlowReportedTime = lastFlowReportedTime;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public int getFlowCount() {
        return flowCount;
    }

    public void setFlowCount(int flowCount) {
        this.flowCount = flowCount;
    }
}
