// Stand-in for the maker's model library (not available): user name / password credentials of a data source.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class PasswordCredentials implements Serializable {

    private static final long serialVersionUID = 1L;
    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
