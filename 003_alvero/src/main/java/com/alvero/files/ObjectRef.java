/*
 * Mutable holder for one nullable value of type T; getNonNullValue is the checked read and calls
 * Assertions.fail when the value is null.
 */
package com.alvero.files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectRef<T> {
  @Nullable private T value;

  public ObjectRef() {
    this.value = null;
  }

  public ObjectRef(@Nullable T value) {
    this.value = value;
  }

  public void setValue(@Nullable T value) {
    this.value = value;
  }

  @Nullable
  public T getValue() {
    return value;
  }

  @NotNull
  public T getNonNullValue() {
    if (value == null) Assertions.fail();
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean isNotNull() {
    return value != null;
  }

  @Override
  public String toString() {
    // Prints as ObjRef{...} using the value's own toString, or ObjRef{null} when empty.
    return "ObjRef{" + value + '}';
  }
}
