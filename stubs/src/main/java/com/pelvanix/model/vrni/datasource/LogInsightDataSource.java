// Stand-in for the maker's model library (not available): Log Insight data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class LogInsightDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private String authProvider;
    private String contentPackNamespace;
    private String webhookUrl;
    private String webhookUsername;
    private String webhookKey;

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    public String getContentPackNamespace() {
        return contentPackNamespace;
    }

    public void setContentPackNamespace(String contentPackNamespace) {
        this.contentPackNamespace = contentPackNamespace;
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
