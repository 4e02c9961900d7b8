/*
 * Immutable holder for two int values, read back through getFirst and getSecond.
 */
package com.alvero.files;

public class IntPair {
  private final int a;
  private final int b;

  public IntPair(int a, int b) {
    this.a = a;
    this.b = b;
  }

  public int getFirst() {
    return a;
  }

  public int getSecond() {
    return b;
  }
}
