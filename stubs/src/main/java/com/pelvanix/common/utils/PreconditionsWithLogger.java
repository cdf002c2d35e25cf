// Stand-in for the maker's common library (not available): preconditions that log before failing.
package com.pelvanix.common.utils;

import org.slf4j.Logger;

public final class PreconditionsWithLogger {
    private PreconditionsWithLogger() {
    }

    public static <T> T checkNotNull(Logger logger, T reference, String message) {
        if (reference == null) {
            logger.error(message);
            throw new NullPointerException(message);
        }
        return reference;
    }
}
