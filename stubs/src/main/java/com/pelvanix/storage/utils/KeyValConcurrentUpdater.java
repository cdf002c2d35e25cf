// Stand-in for the maker's storage library (not available): read-modify-write of a key-value entry, retried on version conflicts.
package com.pelvanix.storage.utils;

import com.pelvanix.storage.config.ConfigStore;
import java.util.ConcurrentModificationException;
import java.util.Objects;
import java.util.function.Function;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class KeyValConcurrentUpdater {

    private KeyValConcurrentUpdater() {
    }

    // updater gets the current value (null when absent) and returns the new one; an unchanged value is not written.
    public static void update(int customerId, ConfigStore.KeyValueStore keyValueStore, String key,
                              Function<String, String> updater, int maxRetries) throws Exception {
        for (int attempt = 1; ; attempt++) {
            Pair<String, Long> current = keyValueStore.getWithVersion(customerId, key).get();
            String oldValue = current == null ? null : current.getLeft();
            String newValue = updater.apply(oldValue);
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            try {
                keyValueStore.setWithVersionCheck(customerId, current == null ? 0L : current.getRight(), key, newValue,
                        Long.MAX_VALUE);
                return;
            } catch (Exception e) {
                if (attempt >= maxRetries
                        || ExceptionUtils.indexOfThrowable(e, ConcurrentModificationException.class) < 0) {
                    throw e;
                }
            }
        }
    }
}
