// Stand-in for the maker's storage library (not available): reads of the platform and collector id lists (newline separated).
package com.pelvanix.storage.utils;

import com.google.common.base.Splitter;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.storage.config.ConfigStore;
import java.util.ArrayList;
import java.util.List;

public final class KeyValueStoreUtils {

    private KeyValueStoreUtils() {
    }

    public static List<String> getPlatformIdList(ConfigStore.KeyValueStore keyValueStore) throws Exception {
        return split(keyValueStore.get(0, SaasKeyValKeys.getKeyForPlatformNodes()).get());
    }

    public static List<String> getCollectorIdList(int customerId, ConfigStore.KeyValueStore keyValueStore)
            throws Exception {
        return split(keyValueStore.get(customerId, SaasKeyValKeys.getKeyForCollectors(customerId)).get());
    }

    private static List<String> split(String ids) {
        return ids == null ? new ArrayList<>()
                : new ArrayList<>(Splitter.on('\n').trimResults().omitEmptyStrings().splitToList(ids));
    }
}
