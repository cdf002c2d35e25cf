// Stand-in for the maker's data-provider library (not available): columns of the UANI switch file.
package com.pelvanix.dataproviders.uani.headers;

public enum L3SwitchDeviceHeader {
    FQDN("fqdn"),
    NAME("name"),
    VENDOR("vendor"),
    MODEL("model");

    private final String header;

    L3SwitchDeviceHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
