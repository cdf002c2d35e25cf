// Stand-in for the maker's model library (not available): GUID helper for VMware-side entities.
package com.pelvanix.model.vmware;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class VMwareModelUtils {

    private VMwareModelUtils() {
    }

    public static String getObjectGuid(String first, String second) {
        return UUID.nameUUIDFromBytes((first + ":" + second).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
