// Stand-in for the maker's common library (not available): null-or-empty checks.
package com.pelvanix.common.utils;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.util.Collection;
import java.util.Map;

public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean isTrue(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isTrue(String value, boolean trim) {
        return value == null || (trim ? value.trim().isEmpty() : value.isEmpty());
    }

    public static boolean isTrue(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isTrue(Iterable<?> values) {
        return values == null || !values.iterator().hasNext();
    }

    public static boolean isTrue(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isTrue(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isTrue(byte[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isTrue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Iterable) {
            return !((Iterable<?>) value).iterator().hasNext();
        }
        if (value instanceof Buffer) {
            return !((Buffer) value).hasRemaining();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isFalse(String value) {
        return !isTrue(value);
    }

    public static boolean isFalse(String value, boolean trim) {
        return !isTrue(value, trim);
    }

    public static boolean isFalse(Collection<?> values) {
        return !isTrue(values);
    }

    public static boolean isFalse(Iterable<?> values) {
        return !isTrue(values);
    }

    public static boolean isFalse(Map<?, ?> values) {
        return !isTrue(values);
    }

    public static boolean isFalse(Object[] values) {
        return !isTrue(values);
    }

    public static boolean isFalse(byte[] values) {
        return !isTrue(values);
    }

    public static boolean isFalse(Object value) {
        return !isTrue(value);
    }
}
