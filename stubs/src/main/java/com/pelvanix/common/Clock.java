// Stand-in for the maker's common library (not available): process-wide time source (system time).
package com.pelvanix.common;

public class Clock {
    private static final Clock INSTANCE = new Clock();

    public static Clock instance() {
        return INSTANCE;
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String getCurrentTimeMillisString() {
        return String.valueOf(getCurrentTimeMillis());
    }
}
