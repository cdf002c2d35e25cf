// Stand-in for the maker's model library (not available): Azure subscription data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.AzureCredentials;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

public class AzureDataSource extends BaseDataSource {

    private static final long serialVersionUID = 1L;
    private AzureCredentials credentials;
    private boolean flowEnabled;
    private String azureSubscription;

    public AzureCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AzureCredentials credentials) {
        this.credentials = credentials;
    }

    public boolean isFlowEnabled() {
        return flowEnabled;
    }

    public void setFlowEnabled(boolean flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public String getAzureSubscription() {
        return azureSubscription;
    }

    public void setAzureSubscription(String azureSubscription) {
        this.azureSubscription = azureSubscription;
    }
}
