package com.pritario.util;

public class StringUtils {

    /**
     * True for null, empty, or only white space.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
