// Stand-in for the maker's model library (not available): role of an NSX manager in a federation.
package com.pelvanix.model.core;

public enum ManagerRoleType {
    PRIMARY, SECONDARY
}
