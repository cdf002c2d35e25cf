// Stand-in for the maker's model library (not available): NSX manager federation group.
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class NSXManagerGroupInfo extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    private final Map<ManagerRoleType, Set<Reference>> managersByRole = new EnumMap<>(ManagerRoleType.class);

    public Set<Reference> getManagersByRole(ManagerRoleType role) {
        return managersByRole.getOrDefault(role, Collections.emptySet());
    }
}
