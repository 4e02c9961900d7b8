/*
 * Mutable int holder that starts at a given value or 0 and changes through set, add or increment,
 * without synchronization.
 */
package com.alvero.util;

public class Counter {
  private int value;

  public Counter(int value) {
    this.value = value;
  }

  public Counter() {
    this.value = 0;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public void add(int add) {
    value += add;
  }

  public void increment() {
    value += 1;
  }

  public int getValue() {
    return value;
  }
}
