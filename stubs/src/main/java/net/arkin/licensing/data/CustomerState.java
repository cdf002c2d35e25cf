// Stand-in for the maker's licensing library (not available): state of a customer (tenant).
package net.arkin.licensing.data;

public enum CustomerState {
    ACTIVE, DELETED
}
