// Stand-in for the maker's data-provider library (not available): validates the UANI switch file (one switch).
package com.pelvanix.dataproviders.uani.validators;

import com.pelvanix.dataproviders.uani.headers.L3SwitchDeviceHeader;

import javax.validation.ValidationException;

/**
 * A counter kept across calls rejects any second row; fqdn and name are required.
 */
public class CsvL3SwitchDeviceValidator extends CsvFileValidator {
    private int rows;

    public CsvL3SwitchDeviceValidator() {
        super(L3SwitchDeviceHeader.FQDN.getHeader(), L3SwitchDeviceHeader.NAME.getHeader());
    }

    @Override
    void validateRow(String[] values) {
        if (++rows > 1) {
            throw new ValidationException("Only one switch may be described");
        }
        checkHost(L3SwitchDeviceHeader.FQDN.getHeader(), required(values, L3SwitchDeviceHeader.FQDN.getHeader()));
        required(values, L3SwitchDeviceHeader.NAME.getHeader());
    }
}
