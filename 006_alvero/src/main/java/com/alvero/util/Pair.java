/*
 * Immutable holder of two possibly-null values. Equality and hash use both values together. The
 * NotNull getters pass the stored value through Asserts.requireNotNull for callers that expect it
 * to be set.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Objects;

public final class Pair<Value1Type, Value2Type> {
  @Nullable private final Value1Type myValue1;
  @Nullable private final Value2Type myValue2;

  public Pair(@Nullable Value1Type value1, @Nullable Value2Type value2) {
    myValue1 = value1;
    myValue2 = value2;
  }

  @Nullable
  public Value1Type getValue1() {
    return myValue1;
  }

  @NotNull
  public Value1Type getValue1NotNull() {
    return Asserts.requireNotNull(myValue1);
  }

  @Nullable
  public Value2Type getValue2() {
    return myValue2;
  }

  @NotNull
  public Value2Type getValue2NotNull() {
    return Asserts.requireNotNull(myValue2);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Pair<?, ?> pair = (Pair) o;
    // Objects.equals treats two nulls as equal, so new Pair<>(null, "a") equals another new
    // Pair<>(null, "a"), and both hash alike through Objects.hash.
    return Objects.equals(myValue1, pair.myValue1) && Objects.equals(myValue2, pair.myValue2);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myValue1, myValue2);
  }
}
