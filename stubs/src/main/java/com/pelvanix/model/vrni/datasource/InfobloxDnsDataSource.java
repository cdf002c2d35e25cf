// Stand-in for the maker's model library (not available): Infoblox DNS data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class InfobloxDnsDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private String whitelistZones;

    public String getWhitelistZones() {
        return whitelistZones;
    }

    public void setWhitelistZones(String whitelistZones) {
        this.whitelistZones = whitelistZones;
    }
}
