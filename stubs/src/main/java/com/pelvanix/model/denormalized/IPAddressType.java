// Stand-in for the maker's model library (not available): kind of IP address.
package com.pelvanix.model.denormalized;

public enum IPAddressType {
    ENDPOINT
}
