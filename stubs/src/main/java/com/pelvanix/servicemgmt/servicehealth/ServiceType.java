// Stand-in for the maker's service-management library (not available): platform services that report health errors.
package com.pelvanix.servicemgmt.servicehealth;

public enum ServiceType {
    GRID,
    SYSTEM
}
