// Stand-in for the maker's model library (not available): per-tenant system entity.
package com.pelvanix.model.vrni.system;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

public class NITenantSystem extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private final Set<Reference> proxyNodes = new LinkedHashSet<>();

    public void addProxyNode(Reference proxyNode) {
        proxyNodes.add(proxyNode);
    }

    public void removeProxyNode(Reference proxyNode) {
        proxyNodes.remove(proxyNode);
    }
}
