/*
 * Mutable long counter that can be set, increased by a delta and read; add wraps on overflow as
 * Java long arithmetic does.
 */
package com.alvero.files;

public class MutableLong {
  private long myValue;

  public MutableLong(long initialValue) {
    myValue = initialValue;
  }

  public MutableLong() {
    myValue = 0L;
  }

  public void setValue(long value) {
    myValue = value;
  }

  public void add(long value) {
    myValue += value;
  }

  public long getValue() {
    return myValue;
  }

  @Override
  public String toString() {
    return Long.toString(myValue);
  }
}
