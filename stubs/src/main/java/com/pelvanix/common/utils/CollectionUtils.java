// Stand-in for the maker's common library (not available): null-safe collection helpers.
package com.pelvanix.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> emptyIfNull(List<T> values) {
        return values == null ? Collections.emptyList() : values;
    }

    public static <T> Set<T> emptyIfNull(Set<T> values) {
        return values == null ? Collections.emptySet() : values;
    }

    public static <T> Collection<T> emptyIfNull(Collection<T> values) {
        return values == null ? Collections.emptyList() : values;
    }

    public static <T> Iterable<T> emptyIfNull(Iterable<T> values) {
        return values == null ? Collections.emptyList() : values;
    }
}
