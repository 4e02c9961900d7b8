/*
 * Mutable single-value holder, for example for passing a result out of an anonymous class.
 * requireValue reports a missing value through Assertions.fail, and throws IllegalStateException
 * if it still has nothing to return.
 */
package com.alvero.util;

public class ObjectRef {
      private Object value;

      public ObjectRef() {
          value = null;
      }

      public ObjectRef(final Object value) {
          this.value = value;
      }

      public void setValue(final Object value) {
          this.value = value;
      }

      public Object getValue() {
          return value;
      }

      public Object requireValue() {
          if (value == null) {
              Assertions.fail();
          }
          Object v = value;
          if (v == null)
              throw new IllegalStateException("Method must not return null");

          return v;
      }

      public boolean isNull() {
          return value == null;
      }

      public boolean hasValue() {
          return value != null;
      }

      public String toString() {
          return "ObjRef{" + value + "}";
      }
  }
