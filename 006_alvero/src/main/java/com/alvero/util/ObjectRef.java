/*
 * Holds one nullable reference that callers read, replace and test in place.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * A convenient class wrapping a mutable reference.
 */
public class ObjectRef<T> {

  @Nullable private T myRef;

  public ObjectRef() {
    myRef = null;
  }

  public ObjectRef(@Nullable T ref) {
    myRef = ref;
  }

  public void setRef(@Nullable T ref) {
    myRef = ref;
  }

  @Nullable
  public T getRefNullable() {
    return myRef;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public T getRefNotNull() {
    // Fails through Asserts.requireNotNull when nothing is held; that call's result is cast back
    // to T.
    return (T) Asserts.requireNotNull(myRef);
  }

  public boolean isNull() {
    return myRef == null;
  }

  public boolean isNotNull() {
    return myRef != null;
  }

  @Override
  public String toString() {
    return "ObjRef{" + myRef + '}';
  }
}
