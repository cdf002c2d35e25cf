// Stand-in for the maker's model library (not available): NSX-V manager data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;

public class NSXVManagerDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean centralCliEnabled;
    private boolean autoEdgesEnabled;
    private boolean ipfixEnabled;
    private boolean latencyEnabled;
    private boolean nsxControllerEnabled;
    private String nsxControllerPassword;
    private PasswordCredentials edgePasswordCredentials;
    private Reference vCenterDataSource;

    public boolean isCentralCliEnabled() {
        return centralCliEnabled;
    }

    public void setCentralCliEnabled(boolean centralCliEnabled) {
        this.centralCliEnabled = centralCliEnabled;
    }

    public boolean isAutoEdgesEnabled() {
        return autoEdgesEnabled;
    }

    public void setAutoEdgesEnabled(boolean autoEdgesEnabled) {
        this.autoEdgesEnabled = autoEdgesEnabled;
    }

    public boolean isIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public boolean isLatencyEnabled() {
        return latencyEnabled;
    }

    public void setLatencyEnabled(boolean latencyEnabled) {
        this.latencyEnabled = latencyEnabled;
    }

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

    public PasswordCredentials getEdgePasswordCredentials() {
        return edgePasswordCredentials;
    }

    public void setEdgePasswordCredentials(PasswordCredentials edgePasswordCredentials) {
        this.edgePasswordCredentials = edgePasswordCredentials;
    }

    public Reference getVCenterDataSource() {
        return vCenterDataSource;
    }

    public void setVCenterDataSource(Reference vCenterDataSource) {
        this.vCenterDataSource = vCenterDataSource;
    }
}
