// Stand-in for the maker's model library (not available): NSX-V edge data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class NSXEdgeDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean autoEdgesEnabled;
    private String edgeId;
    private String nsxURL;

    public boolean isAutoEdgesEnabled() {
        return autoEdgesEnabled;
    }

    public void setAutoEdgesEnabled(boolean autoEdgesEnabled) {
        this.autoEdgesEnabled = autoEdgesEnabled;
    }

    public String getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(String edgeId) {
        this.edgeId = edgeId;
    }

    public String getNsxURL() {
        return nsxURL;
    }

    public void setNsxURL(String nsxURL) {
        this.nsxURL = nsxURL;
    }
}
