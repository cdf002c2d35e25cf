// Stand-in for the maker's model library (not available): Brocade switch data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.BrocadeSwitchType;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;

public class BrocadeSwitchDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private SNMPConfig snmpConfig;
    private BrocadeSwitchType switchType;

    public SNMPConfig getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(SNMPConfig snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    public BrocadeSwitchType getSwitchType() {
        return switchType;
    }

    public void setSwitchType(BrocadeSwitchType switchType) {
        this.switchType = switchType;
    }
}
