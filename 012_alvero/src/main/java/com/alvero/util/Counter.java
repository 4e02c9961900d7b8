/*
 * Holds one int value that callers overwrite, add to, increment or read, starting at zero unless
 * given; additions wrap on int overflow and no method is synchronized.
 */
package com.alvero.util;

/**
 * Simple mutable int counter.
 */
public class Counter {

  private int value;

  public Counter(final int value) {
    this.value = value;
  }

  public Counter() {
    this.value = 0;
  }

  public void setValue(final int value) {
    this.value = value;
  }

  public void add(final int valueToAdd) {
    this.value += valueToAdd;
  }

  /**
   * Increments counter value.
   */
  public void increment() {
    this.value++;
  }

  public int getValue() {
    return this.value;
  }

  @Override
  public String toString() {
    return Integer.toString(this.value);
  }
}
