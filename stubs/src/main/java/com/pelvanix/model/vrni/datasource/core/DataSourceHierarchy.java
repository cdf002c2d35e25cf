// Stand-in for the maker's model library (not available): role of a data source in a linked-account hierarchy.
package com.pelvanix.model.vrni.datasource.core;

public enum DataSourceHierarchy {
    MASTER("Master"),
    CHILD("Child"),
    STANDALONE("Standalone");

    private final String friendlyName;

    DataSourceHierarchy(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
