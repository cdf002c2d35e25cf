/*
 * Generates random passwords from PasswordRules. generatePassword first appends the required
 * minimum of capitals, lowercase letters, digits and specials. It then pads to a random length
 * with characters drawn from all letters, digits and the allowed specials, and finally shuffles
 * the result so the required characters are spread out. The padding length and every shuffle swap
 * come from getRandomNumberInRange, which draws from one shared SecureRandom.
 */
package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.collector.config.protobufs.PasswordRules;
import com.pelvanix.common.utils.NullOrEmpty;

import java.security.SecureRandom;

public class PasswordGenerator {
    /**
     * Declared before the shuffled alphabet constants because static fields initialise in text
     * order and those initialisers call shuffle, which needs this generator to be set already.
     */
    private static SecureRandom random = new SecureRandom();

    private static final String CAPS_ALPHABETS = shuffle("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    private static final String SMALL_ALPHABETS = shuffle("abcdefghijklmnopqrstuvwxyz");
    private static final String DIGITS = shuffle("0123456789");
    private static final String DICTIONARY = shuffle("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");

    private static final Integer DEFAULT_MIN_LENGTH = 8;
    private static final Integer DEFAULT_MAX_LENGTH = 12;

    public static final String generatePassword(PasswordRules rules) {
        StringBuilder out = new StringBuilder();
        int minLength = DEFAULT_MIN_LENGTH;
        int maxLength = DEFAULT_MAX_LENGTH;

        if (rules.hasMinLength()) {
            minLength = rules.getMinLength();
        }
        if (rules.hasMaxLength()) {
            maxLength = rules.getMaxLength();
        }

        if (rules.hasMinCaps()) {
            for (int i = 0; i < rules.getMinCaps(); i++) {
                out.append(CAPS_ALPHABETS.charAt(random.nextInt(CAPS_ALPHABETS.length())));
            }
        }

        if (rules.hasMinSmall()) {
            for (int i = 0; i < rules.getMinSmall(); i++) {
                out.append(SMALL_ALPHABETS.charAt(random.nextInt(SMALL_ALPHABETS.length())));
            }
        }

        if (rules.hasMinDigits()) {
            for (int i = 0; i < rules.getMinDigits(); i++) {
                out.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
            }
        }

        if (rules.hasMinSpecials() && NullOrEmpty.isFalse(rules.getSupportedSpecialCharsList())) {
            for (int i = 0; i < rules.getMinSpecials(); i++) {
                out.append(rules.getSupportedSpecialCharsList().get(random.nextInt(rules.getSupportedSpecialCharsList().size())));
            }
        }

        // The length is drawn from minLength inclusive to maxLength exclusive, and equal bounds
        // throw. With the rules in main (7 to 10, 1 capital, 2 digits, 2 specials), the length is
        // 7, 8 or 9, so 2 to 4 padding characters follow the 5 required ones. If the required
        // characters already reach the length, no padding is added and the password can be longer.
        int pwdLen = PasswordGenerator.getRandomNumberInRange(minLength, maxLength);
        for (int i = out.length(); i < pwdLen; i++) {
            String newDict = DICTIONARY + String.join("", rules.getSupportedSpecialCharsList());
            out.append((newDict.charAt(random.nextInt(newDict.length()))));
        }

        return shuffle(out.toString());
    }

    public static void main(String[] args) {
        PasswordRules rules = PasswordRules.newBuilder()
                .setMaxLength(10)
                .setMinCaps(1)
                .setMinDigits(2)
                .setMinLength(7)
                .setMinSpecials(2)
                .addSupportedSpecialChars("!")
                .addSupportedSpecialChars("@")
                .addSupportedSpecialChars("$")
                .addSupportedSpecialChars("_")
                .build();
        System.out.println(PasswordGenerator.generatePassword(rules));
    }

    /**
     * Shuffles a string
     *
     * @param chars The string to shuffle
     * @return The newly shuffled string
     */
    public static String shuffle(final CharSequence chars) {
        // Null or whitespace-only input yields an empty string; otherwise each position i is
        // swapped with a random position from i to the end.
        if (chars != null && chars.toString().trim().length() != 0) {
            char[] ret = chars.toString().toCharArray();
            for (int i = 0; i < chars.length(); i++) {
                char tmp = ret[i];
                int swap = PasswordGenerator.getRandomNumberInRange(i, ret.length);
                ret[i] = ret[swap];
                ret[swap] = tmp;
            }
            return new String(ret);
        } else
            return "";
    }

    /**
     * For generating a Integer within the stated range, min inclusive and max exclusive.
     */
    public static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        return random.nextInt((max - min)) + min;
    }


}
