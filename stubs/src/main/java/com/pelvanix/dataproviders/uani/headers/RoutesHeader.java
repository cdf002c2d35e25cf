// Stand-in for the maker's data-provider library (not available): columns of the UANI routes file.
package com.pelvanix.dataproviders.uani.headers;

public enum RoutesHeader {
    NAME("name"),
    VRF("vrf"),
    NETWORK("network"),
    NEXT_HOP("next_hop"),
    INTERFACE_NAME("interface_name");

    private final String header;

    RoutesHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
