// Stand-in for the maker's model library (not available): GUID derived from two identifying strings.
package com.pelvanix.model.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GenericGuid {

    private final String guid;

    public GenericGuid(String first, String second) {
        this.guid = UUID.nameUUIDFromBytes((first + "|" + second).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getGuid() {
        return guid;
    }
}
