// Stand-in for the maker's model library (not available): IP address with prefix length.
package com.pelvanix.model.core;

import com.pelvanix.model.denormalized.IPAddressType;

import java.io.Serializable;
import java.util.Objects;

public class IpAddress implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String ipAddress;
    private final int prefixLength;
    private final IPAddressType type;

    private IpAddress(String ipAddress, int prefixLength, IPAddressType type) {
        this.ipAddress = ipAddress;
        this.prefixLength = prefixLength;
        this.type = type;
    }

    public static IpAddress create(String ipAddress, int prefixLength) {
        return new IpAddress(ipAddress, prefixLength, null);
    }

    public static IpAddress create(String ipAddress, int prefixLength, IPAddressType type) {
        return new IpAddress(ipAddress, prefixLength, type);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpAddress)) {
            return false;
        }
        IpAddress other = (IpAddress) o;
        return prefixLength == other.prefixLength && Objects.equals(ipAddress, other.ipAddress)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddress, prefixLength, type);
    }

    @Override
    public String toString() {
        return ipAddress + "/" + prefixLength;
    }
}
