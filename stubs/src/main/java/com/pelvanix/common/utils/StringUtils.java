// Stand-in for the maker's common library (not available): string helpers.
package com.pelvanix.common.utils;

public final class StringUtils {
    private static final int MAX_LOG_LENGTH = 256;

    private StringUtils() {
    }

    /** Compact form of a count, e.g. 950 -> "950", 1500 -> "1.5K", 2000000 -> "2M". */
    public static String getPrettyNumber(int number) {
        long abs = Math.abs((long) number);
        String[] suffixes = {"", "K", "M", "B"};
        int index = 0;
        double value = number;
        while (abs >= 1000 && index < suffixes.length - 1) {
            abs /= 1000;
            value /= 1000;
            index++;
        }
        if (index == 0) {
            return String.valueOf(number);
        }
        double rounded = Math.round(value * 10) / 10.0;
        String text = rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
        return text + suffixes[index];
    }

    /** Removes line breaks and control characters (log forging) and caps the length. */
    public static String sanitizeForLog(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(Math.min(value.length(), MAX_LOG_LENGTH));
        for (int i = 0; i < value.length() && sb.length() < MAX_LOG_LENGTH; i++) {
            char c = value.charAt(i);
            sb.append(Character.isISOControl(c) ? '_' : c);
        }
        if (value.length() > MAX_LOG_LENGTH) {
            sb.append("...");
        }
        return sb.toString();
    }
}
