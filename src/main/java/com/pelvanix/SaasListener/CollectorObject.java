/*
 * Value key that identifies a collector request by customer, collector and request type. Equality
 * and hashing use all three strings, so a null field makes equals or hashCode throw a
 * NullPointerException.
 */
package com.pelvanix.SaasListener;

public class CollectorObject {
    final String customerId;
    final String requestType;
    final String collectorId;

    /**
     * Arguments come as customer, collector, then request type, which is not the field order.
     */
    public CollectorObject(String customerId, String collectorId, String requestType) {
        this.customerId = customerId;
        this.requestType = requestType;
        this.collectorId = collectorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CollectorObject that = (CollectorObject) o;

        if (!customerId.equals(that.customerId))
            return false;
        if (!requestType.equals(that.requestType))
            return false;
        return collectorId.equals(that.collectorId);
    }

    @Override
    public int hashCode() {
        int result = customerId.hashCode();
        result = 31 * result + requestType.hashCode();
        result = 31 * result + collectorId.hashCode();
        return result;
    }
}
