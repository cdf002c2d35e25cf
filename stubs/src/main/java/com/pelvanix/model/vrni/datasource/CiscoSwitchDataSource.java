// Stand-in for the maker's model library (not available): Cisco switch data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.CiscoSwitchType;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CiscoSwitchDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private SNMPConfig snmpConfig;
    private CiscoSwitchType switchType;
    private Map<String, String> interfaceTypeMapping;
    private String site;
    private String region;

    public SNMPConfig getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(SNMPConfig snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    public CiscoSwitchType getSwitchType() {
        return switchType;
    }

    public void setSwitchType(CiscoSwitchType switchType) {
        this.switchType = switchType;
    }

    public Map<String, String> getInterfaceTypeMapping() {
        return interfaceTypeMapping;
    }

    public void setInterfaceTypeMapping(Map<String, String> interfaceTypeMapping) {
        this.interfaceTypeMapping = interfaceTypeMapping;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    private final List<Integer> subTypes = new ArrayList<>();

    public List<Integer> getSubTypes() {
        return subTypes;
    }
}
