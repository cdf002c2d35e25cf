// Stand-in for the maker's model library (not available): user-added network infrastructure (file based) data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;

public class UANIDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private SNMPConfig snmpConfig;
    private String dsFilePath;
    private String dsFileName;

    public SNMPConfig getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(SNMPConfig snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    public String getDsFilePath() {
        return dsFilePath;
    }

    public void setDsFilePath(String dsFilePath) {
        this.dsFilePath = dsFilePath;
    }

    public String getDsFileName() {
        return dsFileName;
    }

    public void setDsFileName(String dsFileName) {
        this.dsFileName = dsFileName;
    }
}
