// Stand-in for the maker's storage library (not available): licence editions per customer; no licensing server here, so there are none.
package com.pelvanix.storage.config;

import java.util.Collections;
import java.util.List;
import net.arkin.licensing.data.Edition;

public final class LicenseEditionCache {

    private static final LicenseEditionCache INSTANCE = new LicenseEditionCache();

    private LicenseEditionCache() {
    }

    public static LicenseEditionCache getInstance(ConfigStore configStore) {
        return INSTANCE;
    }

    // Never an edition: no licence is granted by this stand-in.
    public List<Edition> getEditions(int customerId) {
        return Collections.emptyList();
    }
}
