// Stand-in for the maker's model library (not available): NSX-V controller data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class NSXControllerDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean nsxControllerEnabled;
    private String nsxControllerPassword;

    public boolean isNsxControllerEnabled() {
        return nsxControllerEnabled;
    }

    public void setNsxControllerEnabled(boolean nsxControllerEnabled) {
        this.nsxControllerEnabled = nsxControllerEnabled;
    }

    public String getNsxControllerPassword() {
        return nsxControllerPassword;
    }

    public void setNsxControllerPassword(String nsxControllerPassword) {
        this.nsxControllerPassword = nsxControllerPassword;
    }
}
