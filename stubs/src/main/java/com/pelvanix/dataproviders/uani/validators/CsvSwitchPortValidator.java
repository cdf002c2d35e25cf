// Stand-in for the maker's data-provider library (not available): validates the UANI switch ports file.
package com.pelvanix.dataproviders.uani.validators;

import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.ACCESS_VLAN;
import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.ADMIN_STATUS;
import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.MAC_ADDRESS;
import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.MTU;
import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.NAME;
import static com.pelvanix.dataproviders.uani.headers.SwitchPortHeader.OPER_STATUS;

import javax.validation.ValidationException;

/**
 * Only name goes to the base constructor; other columns go through value, and statuses accept up
 * or down in any case, or empty.
 */
public class CsvSwitchPortValidator extends CsvFileValidator {

    public CsvSwitchPortValidator() {
        super(NAME.getHeader());
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(NAME.getHeader(), required(values, NAME.getHeader()));
        checkMac(MAC_ADDRESS.getHeader(), value(values, MAC_ADDRESS.getHeader()));
        checkInt(MTU.getHeader(), value(values, MTU.getHeader()), 68, 65535);
        checkInt(ACCESS_VLAN.getHeader(), value(values, ACCESS_VLAN.getHeader()), 1, 4094);
        checkStatus(ADMIN_STATUS.getHeader(), value(values, ADMIN_STATUS.getHeader()));
        checkStatus(OPER_STATUS.getHeader(), value(values, OPER_STATUS.getHeader()));
    }

    private static void checkStatus(String column, String value) {
        if (!value.isEmpty() && !value.equalsIgnoreCase("up") && !value.equalsIgnoreCase("down")) {
            throw new ValidationException(String.format("Value %s in column %s must be up or down", value, column));
        }
    }
}
