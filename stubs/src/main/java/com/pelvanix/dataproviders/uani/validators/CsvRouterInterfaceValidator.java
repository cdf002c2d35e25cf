// Stand-in for the maker's data-provider library (not available): validates the UANI router interfaces file.
package com.pelvanix.dataproviders.uani.validators;

import static com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader.IP_ADDRESS;
import static com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader.MAC_ADDRESS;
import static com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader.NAME;
import static com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader.VLAN;
import static com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader.VRF;

import java.util.Set;

/**
 * Name, VRF and address go through required, MAC and VLAN through value; VRFs must be in the given
 * set.
 */
public class CsvRouterInterfaceValidator extends CsvFileValidator {
    private final Set<String> vrfNames;

    public CsvRouterInterfaceValidator(Set<String> vrfNames) {
        super(NAME.getHeader(), VRF.getHeader(), IP_ADDRESS.getHeader());
        this.vrfNames = vrfNames;
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(NAME.getHeader(), required(values, NAME.getHeader()));
        checkKnown(VRF.getHeader(), required(values, VRF.getHeader()), vrfNames);
        checkCidr(IP_ADDRESS.getHeader(), required(values, IP_ADDRESS.getHeader()));
        checkMac(MAC_ADDRESS.getHeader(), value(values, MAC_ADDRESS.getHeader()));
        checkInt(VLAN.getHeader(), value(values, VLAN.getHeader()), 1, 4094);
    }
}
