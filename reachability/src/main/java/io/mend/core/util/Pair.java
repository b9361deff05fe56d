/*
 * Groups two values into one object that can serve as a map key or set element, since equals and
 * hashCode both compare the two parts, nulls included; toString prints them as (first, second).
 */
package io.mend.core.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair whose parts are read directly as fields; pairs with equal parts are equal.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object other) {
        // Type arguments are not compared, so Pair.of(null, 1) equals any other pair of null and
        // 1.
        return other instanceof Pair<?, ?> pair && Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
