// Stand-in for the maker's model library (not available): Dell switch data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.DellSwitchType;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;

public class DellSwitchDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private SNMPConfig snmpConfig;
    private DellSwitchType switchType;

    public SNMPConfig getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(SNMPConfig snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    public DellSwitchType getSwitchType() {
        return switchType;
    }

    public void setSwitchType(DellSwitchType switchType) {
        this.switchType = switchType;
    }
}
