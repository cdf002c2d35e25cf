// Stand-in for the maker's common library (not available): the platform URL and the tenant URL template
// ("{cid}" is replaced by the customer id), read as JSON from the key-value store.
package com.pelvanix.common.utils;

public class URLPair {
    private String platformUrl;
    private String tenantUrl;

    public String getPlatformUrl() {
        return platformUrl;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public String getTenantUrl() {
        return tenantUrl;
    }

    public void setTenantUrl(String tenantUrl) {
        this.tenantUrl = tenantUrl;
    }

    public String getTenantUrl(int customerId) {
        return tenantUrl == null ? null : tenantUrl.replace("{cid}", String.valueOf(customerId));
    }
}
