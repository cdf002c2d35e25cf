// Stand-in for the maker's service-management library (not available): kinds of support request.
package com.pelvanix.servicemgmt.supportrequest;

public class SupportRequests {
    public enum Type {
        SUPPORT_BUNDLE
    }
}
