package com.alvero.util;

/**
 * Simple counter class. Essentially the same as {@link Counter} but with long value.
 */
public class LongCounter {

  /**
   * Not synchronized. Overflow wraps silently.
   */
  private long value;

  public LongCounter(final long value) {
    this.value = value;
  }

  public LongCounter() {
    this.value = 0;
  }

  public void setValue(final long value) {
    this.value = value;
  }

  public void add(final long valueToAdd) {
    this.value += valueToAdd;
  }

  public long getValue() {
    return this.value;
  }

  @Override
  public String toString() {
    return Long.toString(this.value);
  }
}
