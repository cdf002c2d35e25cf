// Stand-in for the maker's model library (not available): SNMP v2c settings.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;

public class SNMP2cConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private String communityString;

    public String getCommunityString() {
        return communityString;
    }

    public void setCommunityString(String communityString) {
        this.communityString = communityString;
    }
}
