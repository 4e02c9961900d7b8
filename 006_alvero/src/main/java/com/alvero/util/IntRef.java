/*
 * A mutable int holder that lets a method pass a number back through an argument, as
 * isUnsupportedJavaVersion does.
 */
package com.alvero.util;

public class IntRef {
  private int myValue;

  public IntRef(int value) {
    myValue = value;
  }

  public IntRef() {
    this(0);
  }

  public void set(int value) {
    myValue = value;
  }

  public void inc(int count) {
    myValue += count;
  }

  public int inc() {
    // Returns the value from before the increment, like postfix ++.
    return myValue++;
  }

  public int get() {
    return myValue;
  }

  @Override
  public String toString() {
    return Integer.toString(myValue);
  }
}
