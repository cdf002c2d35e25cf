// Stand-in for the maker's data-provider library (not available): validates the UANI peer devices file.
package com.pelvanix.dataproviders.uani.validators;

public class CsvPeerDeviceValidator extends CsvFileValidator {
    private static final String NAME = "name";
    private static final String FQDN = "fqdn";

    public CsvPeerDeviceValidator() {
        super(NAME, FQDN);
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(NAME, required(values, NAME));
        checkHost(FQDN, required(values, FQDN));
    }
}
