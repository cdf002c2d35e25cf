// Stand-in for the maker's model library (not available): SNMP v3 settings.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class SNMP3Config implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username;
    private String contextName;
    private AuthenticationTypeEnum authenticationType;
    private String authenticationPassword;
    private PrivacyTypeEnum privacyType;
    private String privacyPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContextName() {
        return contextName;
    }

    public AuthenticationTypeEnum getAuthenticationType() {
        return authenticationType;
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }

    public PrivacyTypeEnum getPrivacyType() {
        return privacyType;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        this.privacyPassword = privacyPassword;
    }

    public SNMP3Config authenticationType(AuthenticationTypeEnum authenticationType) {
        this.authenticationType = authenticationType;
        return this;
    }

    public SNMP3Config authenticationPassword(String authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
        return this;
    }

    public SNMP3Config contextName(String contextName) {
        this.contextName = contextName;
        return this;
    }

    public SNMP3Config privacyType(PrivacyTypeEnum privacyType) {
        this.privacyType = privacyType;
        return this;
    }

    public enum AuthenticationTypeEnum {
        NO_AUTH, MD5, SHA
    }

    public enum PrivacyTypeEnum {
        NO_PRIV, DES, AES
    }
}
