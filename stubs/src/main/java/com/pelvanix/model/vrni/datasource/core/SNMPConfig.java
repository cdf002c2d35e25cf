// Stand-in for the maker's model library (not available): SNMP settings of a switch-like data source.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class SNMPConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean snmpEnabled;
    private SnmpVersionEnum snmpVersion;
    private SNMP2cConfig configSnmp2c;
    private SNMP3Config configSnmp3;

    public boolean getSnmpEnabled() {
        return snmpEnabled;
    }

    public void setSnmpEnabled(boolean snmpEnabled) {
        this.snmpEnabled = snmpEnabled;
    }

    public SnmpVersionEnum getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(SnmpVersionEnum snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public SNMP2cConfig getConfigSnmp2c() {
        return configSnmp2c;
    }

    public void setConfigSnmp2c(SNMP2cConfig configSnmp2c) {
        this.configSnmp2c = configSnmp2c;
    }

    public SNMP3Config getConfigSnmp3() {
        return configSnmp3;
    }

    public void setConfigSnmp3(SNMP3Config configSnmp3) {
        this.configSnmp3 = configSnmp3;
    }

    public SNMPConfig snmpEnabled(boolean snmpEnabled) {
        this.snmpEnabled = snmpEnabled;
        return this;
    }

    public enum SnmpVersionEnum {
        V2C, V3
    }
}
