/*
 * Builds pairs of test parameters with create and turns a list of them into Object[] rows, first
 * value then second, for parameterized tests.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs of test parameters.
 */
public final class Tuple {

    private Tuple() {
    }

    public static <A, B> Tuple2<A, B> create(final A first, final B second) {
        return new Tuple2<>(first, second);
    }

    /**
     * Each pair as an Object[] row, the form JUnitParams takes.
     */
    public static List<Object[]> toListOfArrays(final List<? extends Tuple2<?, ?>> tuples) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Tuple2<?, ?> tuple : tuples) {
            // Tuple2 has no getters, so its fields are read directly; each row has exactly two
            // elements, in pair order.
            rows.add(new Object[]{tuple._first, tuple._second});
        }
        return rows;
    }

    public static final class Tuple2<A, B> {
        private final A _first;
        private final B _second;

        /**
         * Private, so a pair can only be made through Tuple.create.
         */
        private Tuple2(final A first, final B second) {
            _first = first;
            _second = second;
        }
    }
}
