// Stand-in for the maker's model library (not available): NSX policy manager data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class PolicyManagerDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private String vCenters;
    private String cspRefreshToken;
    private boolean ipfixEnabled;

    public String getvCenters() {
        return vCenters;
    }

    public void setvCenters(String vCenters) {
        this.vCenters = vCenters;
    }

    public String getCspRefreshToken() {
        return cspRefreshToken;
    }

    public void setCspRefreshToken(String cspRefreshToken) {
        this.cspRefreshToken = cspRefreshToken;
    }

    public boolean isIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }
}
