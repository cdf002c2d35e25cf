// Stand-in for the maker's data-provider library (not available): validates the UANI MAC address table file.
package com.pelvanix.dataproviders.uani.validators;

import java.util.Set;

/**
 * Every column is required, and the port must appear in the constructor's set.
 */
public class CsvMacAddressTableValidator extends CsvFileValidator {
    private static final String MAC_ADDRESS = "mac_address";
    private static final String VLAN = "vlan";
    private static final String SWITCH_PORT = "switch_port";

    private final Set<String> switchPorts;

    public CsvMacAddressTableValidator(Set<String> switchPorts) {
        super(MAC_ADDRESS, VLAN, SWITCH_PORT);
        this.switchPorts = switchPorts;
    }

    @Override
    void validateRow(String[] values) {
        checkMac(MAC_ADDRESS, required(values, MAC_ADDRESS));
        checkInt(VLAN, required(values, VLAN), 1, 4094);
        checkKnown(SWITCH_PORT, required(values, SWITCH_PORT), switchPorts);
    }
}
