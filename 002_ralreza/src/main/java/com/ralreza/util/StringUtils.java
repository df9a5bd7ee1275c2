package com.ralreza.util;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Joins the values with ", ", for example "English, Japanese".
     */
    public static String toString(final List<String> values) {
        return String.join(", ", values);
    }
}
