// Stand-in for the maker's service-management library (not available): service health error codes.
package com.pelvanix.servicemgmt.servicehealth;

public enum ServiceErrorCode {
    FLOW_PROCESSING_STOPPED,
    NODE_NOT_ACTIVE
}
