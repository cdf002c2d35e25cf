// Stand-in for the maker's data-provider library (not available): validates the UANI VRF file.
package com.pelvanix.dataproviders.uani.validators;

import com.pelvanix.dataproviders.uani.headers.VrfHeader;

public class CsvVRFValidator extends CsvFileValidator {

    public CsvVRFValidator() {
        super(VrfHeader.NAME.getHeader());
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(VrfHeader.NAME.getHeader(), required(values, VrfHeader.NAME.getHeader()));
    }
}
