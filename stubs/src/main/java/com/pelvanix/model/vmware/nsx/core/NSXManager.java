// Stand-in for the maker's model library (not available): NSX manager entity.
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;

public class NSXManager extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    public static final String ENTITY_TYPE = "NSXManager";

    private ManagerRoleType role;
    private Reference nsxManagerGroup;

    public ManagerRoleType getRole() {
        return role;
    }

    public Reference getNsxManagerGroup() {
        return nsxManagerGroup;
    }
}
