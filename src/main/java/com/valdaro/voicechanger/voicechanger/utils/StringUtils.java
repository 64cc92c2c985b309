/*
 * Whitespace-only strings count as non-empty; only length is checked.
 */
package com.valdaro.voicechanger.voicechanger.utils;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }
}
