// Stand-in for the maker's model library (not available): PKS data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class PKSDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private String managerId;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}
