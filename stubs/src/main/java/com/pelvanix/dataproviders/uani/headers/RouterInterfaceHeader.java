// Stand-in for the maker's data-provider library (not available): columns of the UANI router interfaces file.
package com.pelvanix.dataproviders.uani.headers;

public enum RouterInterfaceHeader {
    NAME("name"),
    VRF("vrf"),
    IP_ADDRESS("ip_address"),
    MAC_ADDRESS("mac_address"),
    VLAN("vlan");

    private final String header;

    RouterInterfaceHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
