// Stand-in for the maker's model library (not available): kind of flow data source.
package com.pelvanix.model.vrni.datasource.core;

public enum FlowType {
    PHYSICAL, VIRTUAL
}
