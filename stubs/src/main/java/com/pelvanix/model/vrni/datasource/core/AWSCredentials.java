// Stand-in for the maker's model library (not available): AWS access / secret key pair.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class AWSCredentials implements Serializable {

    private static final long serialVersionUID = 1L;
    private String accessKey;
    private String secretKey;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
