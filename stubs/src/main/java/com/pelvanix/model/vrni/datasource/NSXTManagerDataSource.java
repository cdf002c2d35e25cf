// Stand-in for the maker's model library (not available): NSX-T manager data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class NSXTManagerDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean dfwIpfixEnabled;
    private boolean latencyEnabled;
    private String webhookUrl;
    private String webhookUsername;
    private String webhookKey;

    public boolean isDfwIpfixEnabled() {
        return dfwIpfixEnabled;
    }

    public void setDfwIpfixEnabled(boolean dfwIpfixEnabled) {
        this.dfwIpfixEnabled = dfwIpfixEnabled;
    }

    public boolean isLatencyEnabled() {
        return latencyEnabled;
    }

    public void setLatencyEnabled(boolean latencyEnabled) {
        this.latencyEnabled = latencyEnabled;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public void setWebhookUrl(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    public String getWebhookUsername() {
        return webhookUsername;
    }

    public void setWebhookUsername(String webhookUsername) {
        this.webhookUsername = webhookUsername;
    }

    public String getWebhookKey() {
        return webhookKey;
    }

    public void setWebhookKey(String webhookKey) {
        this.webhookKey = webhookKey;
    }
}
