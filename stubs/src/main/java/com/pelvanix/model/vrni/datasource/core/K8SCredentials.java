// Stand-in for the maker's model library (not available): Kubernetes kubeconfig credentials.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class K8SCredentials implements Serializable {

    private static final long serialVersionUID = 1L;
    private String kubeConfig;
    private String sharedSecretKey;

    public String getKubeConfig() {
        return kubeConfig;
    }

    public void setKubeConfig(String kubeConfig) {
        this.kubeConfig = kubeConfig;
    }

    public String getSharedSecretKey() {
        return sharedSecretKey;
    }

    public void setSharedSecretKey(String sharedSecretKey) {
        this.sharedSecretKey = sharedSecretKey;
    }
}
