// Stand-in for the maker's model library (not available): runtime state of a proxy node.
package com.pelvanix.model.vrni.node;

import com.pelvanix.model.vrni.datasource.core.VMCountHolder;

import java.util.ArrayList;
import java.util.List;

public class ProxyNodeRuntime extends InfraNodeRuntime {

    private static final long serialVersionUID = 1L;
    private boolean flowEnabled;
    private long lastFlowReportedTime;
    private int flowCount;

    public boolean isFlowEnabled() {
        return flowEnabled;
    }

    public void setFlowEnabled(boolean flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public long getLastFlowReportedTime() {
        return lastFlowReportedTime;
    }

    public void setLastFlowReportedTime(long lastFlowReportedTime) {
        this.lastFlowReportedTime = lastFlowReportedTime;
    }

    public int getFlowCount() {
        return flowCount;
    }

    public void setFlowCount(int flowCount) {
        this.flowCount = flowCount;
    }

    private final List<VMCountHolder> vmCountHolders = new ArrayList<>();

    public void addVMCountHolder(VMCountHolder vmCountHolder) {
        vmCountHolders.add(vmCountHolder);
    }
}
