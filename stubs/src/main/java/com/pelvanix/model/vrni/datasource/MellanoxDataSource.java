// Stand-in for the maker's model library (not available): Mellanox switch data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;

public class MellanoxDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private SNMPConfig snmpConfig;

    public SNMPConfig getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(SNMPConfig snmpConfig) {
        this.snmpConfig = snmpConfig;
    }
}
