// Stand-in for the maker's data-provider library (not available): columns of the UANI VRF file.
package com.pelvanix.dataproviders.uani.headers;

public enum VrfHeader {
    NAME("name"),
    ROUTE_DISTINGUISHER("route_distinguisher");

    private final String header;

    VrfHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
