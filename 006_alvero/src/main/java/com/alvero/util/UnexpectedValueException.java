/*
 * Runtime exception whose message describes one or two values that the calling code did not
 * expect.
 */
package com.alvero.util;

import com.alvero.asserts.Nullable;

public class UnexpectedValueException extends RuntimeException {
  public UnexpectedValueException(@Nullable Object value) {
    super("unexpected value: " + getPresentableText(value));
  }

  public UnexpectedValueException(@Nullable Object value1, @Nullable Object value2) {
    super("unexpected values:" +
            "\nvalue1: " + getPresentableText(value1) +
            "\nvalue2: " + getPresentableText(value2));
  }

  /**
   * Primitive integer arguments select this constructor, since widening is preferred over boxing,
   * and print as plain numbers.
   */
  public UnexpectedValueException(long value) {
    super("unexpected value: " + value);
  }

  /**
   * Strings are quoted, classes print via toString, and other objects show the class name plus
   * toString; an exception from toString is swallowed and only the class name remains, so building
   * the message never fails there.
   */
  private static String getPresentableText(@Nullable Object value) {
    String result;
    if (value == null) {
      result = "null";
    } else {
      if (value instanceof Class) {
        result = value.toString();
      } else if (value instanceof String) {
        result = "\"" + value + "\"";
      } else {
        StringBuilder result2 = new StringBuilder();
        result2.append("class=");
        result2.append(value.getClass().getName());

        try {
          String toString = value.toString();
          result2.append(" toString=");
          result2.append(toString);
        }
        catch (Throwable t) {
          // ignore
        }

        result = result2.toString();
      }
    }
    return result;
  }
}
