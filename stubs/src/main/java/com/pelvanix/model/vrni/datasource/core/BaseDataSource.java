// Stand-in for the maker's model library (not available): base of every data-source entity.
package com.pelvanix.model.vrni.datasource.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;

public class BaseDataSource extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private String name;
    private String description;
    private String url;
    private Reference proxyNode;
    private Reference manager;
    private boolean enabled = true;
    private long lastModifiedTimestamp;
    private String certificate;
    private String thumbPrint;
    private boolean skipCertificateValidation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Reference getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(Reference proxyNode) {
        this.proxyNode = proxyNode;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getThumbPrint() {
        return thumbPrint;
    }

    public void setThumbPrint(String thumbPrint) {
        this.thumbPrint = thumbPrint;
    }

    public boolean isSkipCertificateValidation() {
        return skipCertificateValidation;
    }

    public void setSkipCertificateValidation(boolean skipCertificateValidation) {
        this.skipCertificateValidation = skipCertificateValidation;
    }
}
