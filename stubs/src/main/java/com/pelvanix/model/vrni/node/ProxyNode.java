// Stand-in for the maker's model library (not available): proxy (collector) node entity.
package com.pelvanix.model.vrni.node;

import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

public class ProxyNode extends InfraNode {

    private static final long serialVersionUID = 1L;
    private final Set<Reference> dataSources = new LinkedHashSet<>();

    public void addDataSource(Reference dataSource) {
        dataSources.add(dataSource);
    }

    public void removeDataSource(Reference dataSource) {
        dataSources.remove(dataSource);
    }
}
