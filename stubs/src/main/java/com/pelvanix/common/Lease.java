// Stand-in for the maker's common library (not available): handle of a lease held in the key-value store.
package com.pelvanix.common;

public class Lease {
    private final String ownerId;
    private final String leaseKey;
    private final long expiryTimeMillis;

    public Lease(String ownerId, String leaseKey, long expiryTimeMillis) {
        this.ownerId = ownerId;
        this.leaseKey = leaseKey;
        this.expiryTimeMillis = expiryTimeMillis;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getLeaseKey() {
        return leaseKey;
    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    @Override
    public String toString() {
        return "Lease{owner=" + ownerId + ", key=" + leaseKey + ", expiry=" + expiryTimeMillis + "}";
    }
}
