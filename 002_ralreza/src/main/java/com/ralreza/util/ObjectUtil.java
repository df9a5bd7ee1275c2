package com.ralreza.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(final Object first, final Object second) {
        return Objects.equals(first, second);
    }

    public static int hashCode(final Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Calls the public clone method of the given object, which Cloneable itself does not expose.
     */
    public static Object clone(final Cloneable cloneable) {
        if (cloneable == null) {
            return null;
        }
        try {
            return cloneable.getClass().getMethod("clone").invoke(cloneable);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot clone " + cloneable.getClass().getName(), e);
        }
    }
}
