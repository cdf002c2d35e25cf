// Stand-in for the maker's data-provider library (not available): validates the UANI L2 bridges file.
package com.pelvanix.dataproviders.uani.validators;

public class CsvL2BridgeValidator extends CsvFileValidator {
    private static final String NAME = "name";
    private static final String VLAN = "vlan";

    public CsvL2BridgeValidator() {
        super(NAME, VLAN);
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(NAME, required(values, NAME));
        checkInt(VLAN, required(values, VLAN), 1, 4094);
    }
}
