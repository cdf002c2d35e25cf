// Stand-in for the maker's model library (not available): Azure service principal credentials.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class AzureCredentials implements Serializable {

    private static final long serialVersionUID = 1L;
    private String azureTenant;
    private String azureClient;
    private String azureKey;

    public String getAzureTenant() {
        return azureTenant;
    }

    public void setAzureTenant(String azureTenant) {
        this.azureTenant = azureTenant;
    }

    public String getAzureClient() {
        return azureClient;
    }

    public void setAzureClient(String azureClient) {
        this.azureClient = azureClient;
    }

    public String getAzureKey() {
        return azureKey;
    }

    public void setAzureKey(String azureKey) {
        this.azureKey = azureKey;
    }
}
