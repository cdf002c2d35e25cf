// Stand-in for the maker's data-provider library (not available): validates the UANI routes file.
package com.pelvanix.dataproviders.uani.validators;

import static com.pelvanix.dataproviders.uani.headers.RoutesHeader.NAME;
import static com.pelvanix.dataproviders.uani.headers.RoutesHeader.NETWORK;
import static com.pelvanix.dataproviders.uani.headers.RoutesHeader.NEXT_HOP;
import static com.pelvanix.dataproviders.uani.headers.RoutesHeader.VRF;

import java.util.Set;

/**
 * Names are required but may repeat; the VRF must be in the given set.
 */
public class CsvRoutesValidator extends CsvFileValidator {
    private final Set<String> vrfNames;

    public CsvRoutesValidator(Set<String> vrfNames) {
        super(NAME.getHeader(), VRF.getHeader(), NETWORK.getHeader());
        this.vrfNames = vrfNames;
    }

    @Override
    void validateRow(String[] values) {
        required(values, NAME.getHeader());
        checkKnown(VRF.getHeader(), required(values, VRF.getHeader()), vrfNames);
        checkCidr(NETWORK.getHeader(), required(values, NETWORK.getHeader()));
        checkIp(NEXT_HOP.getHeader(), value(values, NEXT_HOP.getHeader()));
    }
}
