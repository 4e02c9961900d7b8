/*
 * Holds one mutable Object reference, null until given to the constructor or setValue;
 * getNonNullValue calls Assertions.fail, then throws IllegalStateException, when it is null.
 */
package com.alvero.util;

public class Holder {
  private Object pValue = null;

  public Holder() {
  }

  public Holder(Object pValue) {
    this.pValue = pValue;
  }

  public void setValue(Object pO) {
    pValue = pO;
  }

  public Object getValue() {
    return pValue;
  }

  public Object getNonNullValue() {
    if (pValue == null) {
      Assertions.fail();
    }
    if (pValue == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return pValue;
  }

}
