// Stand-in for the maker's model library (not available): ServiceNow data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class ServiceNowDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private String graphConfiguration;
    private boolean customisedGraphConfig;

    public String getGraphConfiguration() {
        return graphConfiguration;
    }

    public void setGraphConfiguration(String graphConfiguration) {
        this.graphConfiguration = graphConfiguration;
    }

    public boolean getCustomisedGraphConfig() {
        return customisedGraphConfig;
    }

    public boolean isCustomisedGraphConfig() {
        return customisedGraphConfig;
    }

    public void setCustomisedGraphConfig(boolean customisedGraphConfig) {
        this.customisedGraphConfig = customisedGraphConfig;
    }
}
