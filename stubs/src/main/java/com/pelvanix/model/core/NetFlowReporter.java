// Stand-in for the maker's model library (not available): NetFlow/sFlow exporter seen by a physical flow data source.
package com.pelvanix.model.core;

public class NetFlowReporter extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    public static final String ENTITY_TYPE = "NetFlowReporter";

    private String name;
    private IpAddress ip;
    private Reference dataSource;
    private boolean flowEnabled;
    private PhysicalFlowType flowType;

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public void setDataSource(Reference dataSource) {
        this.dataSource = dataSource;
    }

    public void setFlowEnabled(boolean flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public void setFlowType(PhysicalFlowType flowType) {
        this.flowType = flowType;
    }

    public enum PhysicalFlowType {
        FLOW_TYPE_CISCO, FLOW_TYPE_SFLOW
    }
}
