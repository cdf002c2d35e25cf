// Stand-in for the maker's model library (not available): builds the data model.
package com.pelvanix.model.datamodel;

public final class DataModelFactory {

    private DataModelFactory() {
    }

    public static DataModel createFromResources() {
        return new DataModel();
    }
}
