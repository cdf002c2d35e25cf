// Stand-in for the maker's data-provider library (not available): columns of the UANI switch ports file.
package com.pelvanix.dataproviders.uani.headers;

public enum SwitchPortHeader {
    NAME("name"),
    MAC_ADDRESS("mac_address"),
    MTU("mtu"),
    ADMIN_STATUS("admin_status"),
    OPER_STATUS("oper_status"),
    ACCESS_VLAN("access_vlan");

    private final String header;

    SwitchPortHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
