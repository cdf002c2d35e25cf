// Stand-in for the maker's storage library (not available): a customer's state as kept by the customer store.
package com.pelvanix.storage.config;

import net.arkin.licensing.data.CustomerState;

public class CustomerStateFacade {

    private final int customerId;
    private final CustomerState state;

    public CustomerStateFacade(int customerId, CustomerState state) {
        this.customerId = customerId;
        this.state = state;
    }

    public CustomerState getState() {
        return state;
    }

    @Override
    public String toString() {
        return customerId + ":" + state;
    }
}
