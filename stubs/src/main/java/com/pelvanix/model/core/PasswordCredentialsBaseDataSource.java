// Stand-in for the maker's model library (not available): data source holding user name / password credentials.
package com.pelvanix.model.core;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;

public class PasswordCredentialsBaseDataSource extends BaseDataSource {

    private static final long serialVersionUID = 1L;
    private PasswordCredentials credentials;

    public PasswordCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(PasswordCredentials credentials) {
        this.credentials = credentials;
    }
}
