// Stand-in for the maker's model library (not available): data source holding AWS key credentials.
package com.pelvanix.model.core;

import com.pelvanix.model.vrni.datasource.core.AWSCredentials;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

public class AWSCredentialsBaseDataSource extends BaseDataSource {

    private static final long serialVersionUID = 1L;
    private AWSCredentials credentials;

    public AWSCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AWSCredentials credentials) {
        this.credentials = credentials;
    }
}
