/*
 * Immutable holder of two nullable values with value-based equals and hashCode, so pairs work as
 * map keys when both parts do. requireFirst and requireSecond give non-null access by calling
 * Assertions.fail() when that part is null.
 */
package com.alvero.files;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Pair<Value1Type, Value2Type> {
    private final @Nullable Value1Type first;
    private final @Nullable Value2Type second;

    public Pair(@Nullable Value1Type first, @Nullable Value2Type second) {
        this.first = first;
        this.second = second;
    }

    public @Nullable Value1Type getFirst() {
        return first;
    }

    public @NotNull Value1Type requireFirst() {
        if (first == null) {
            Assertions.fail();
        }
        return first;
    }

    public @Nullable Value2Type getSecond() {
        return second;
    }

    public @NotNull Value2Type requireSecond() {
        if (second == null) {
            Assertions.fail();
        }
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Type arguments are erased at runtime, so two pairs with equal parts compare equal
        // whatever type arguments they were declared with.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) obj;
        return Objects.equals(first, pair.first)
            && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null parts, which matches the null-tolerant Objects.equals in
        // equals.
        return Objects.hash(first, second);
    }
}
