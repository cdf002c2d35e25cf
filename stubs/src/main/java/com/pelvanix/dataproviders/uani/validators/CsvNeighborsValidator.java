// Stand-in for the maker's data-provider library (not available): validates the UANI neighbors file; the local
// interface must be a switch port or router interface.
package com.pelvanix.dataproviders.uani.validators;

import java.util.Set;

public class CsvNeighborsValidator extends CsvFileValidator {
    private static final String LOCAL_INTERFACE = "local_interface";
    private static final String REMOTE_DEVICE = "remote_device";
    private static final String REMOTE_INTERFACE = "remote_interface";

    private final Set<String> interfaces;

    public CsvNeighborsValidator(Set<String> interfaces) {
        super(LOCAL_INTERFACE, REMOTE_DEVICE, REMOTE_INTERFACE);
        this.interfaces = interfaces;
    }

    @Override
    void validateRow(String[] values) {
        checkKnown(LOCAL_INTERFACE, required(values, LOCAL_INTERFACE), interfaces);
        required(values, REMOTE_DEVICE);
        required(values, REMOTE_INTERFACE);
    }
}
