// Stand-in for the maker's data-provider library (not available): validates the UANI port channels file; members
// (separated by ':') must be switch ports.
package com.pelvanix.dataproviders.uani.validators;

import java.util.Set;

public class CsvPortChannelValidator extends CsvFileValidator {
    private static final String NAME = "name";
    private static final String MEMBERS = "members";

    private final Set<String> switchPorts;

    public CsvPortChannelValidator(Set<String> switchPorts) {
        super(NAME, MEMBERS);
        this.switchPorts = switchPorts;
    }

    @Override
    void validateRow(String[] values) {
        checkUnique(NAME, required(values, NAME));
        for (String member : required(values, MEMBERS).split(":")) {
            checkKnown("switch port", member.trim(), switchPorts);
        }
    }
}
