// Stand-in for the maker's common library (not available): bit helpers.
package com.pelvanix.common.utils;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** The lowest {@code bits} bits of the value, as an unsigned number. */
    public static long extractNumberOfLowerBits(int value, int bits) {
        if (bits <= 0) {
            return 0;
        }
        long unsigned = Integer.toUnsignedLong(value);
        return bits >= 32 ? unsigned : unsigned & ((1L << bits) - 1);
    }
}
