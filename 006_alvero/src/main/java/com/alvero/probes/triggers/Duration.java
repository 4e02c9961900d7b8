/*
 * Immutable length of time made of a value and a unit, convertible to milliseconds. getSerialized
 * writes the value followed directly by the unit's postfix, such as "5s", and the string
 * constructor reads that form back.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

public final class Duration {
  public static enum Unit {
    MILLISECONDS("Milliseconds", "ms", 1),
    SECONDS("Seconds", "s", 1000),
    MINUTES("Minutes", "m", 60000),
    HOURS("Hours", "h", 3600000);

    public final String myName;
    public final String mySerializationPostfix;
    public final int myMilliseconds;

    Unit(String name, String serializationPostfix, int milliseconds) {
      myName = name;
      mySerializationPostfix = serializationPostfix;
      myMilliseconds = milliseconds;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public final long myValue;
  public final Unit myUnit;

  public Duration(long value, Unit unit) {
    myValue = value;
    myUnit = unit;
  }

  public Duration(long seconds) {
    this(seconds, Unit.SECONDS);
  }

  public Duration(@NotNull String string) {
    Unit unit = null;
    // Units are tried in declaration order, so "250ms" matches MILLISECONDS before the trailing
    // "s" could select SECONDS.
    for (Unit u : Unit.values()) {
      String postfix = u.mySerializationPostfix;
      if (string.endsWith(postfix)) {
        unit = u;
        break;
      }
    }
    if (unit == null) {
      // Text with no known postfix, such as "5", is rejected.
      throw new RuntimeException("wrong duration postfix: " + string);
    }
    string = string.substring(0, string.length() - unit.mySerializationPostfix.length());
    myValue = Integer.parseInt(string);
    myUnit = unit;
  }

  public long getMilliseconds() {
    // For example, 5 seconds gives 5 * 1000 = 5000.
    return myValue * myUnit.myMilliseconds;
  }

  public String getSerialized() {
    return "" + myValue + myUnit.mySerializationPostfix;
  }

  @NotNull
  public static final Duration ZERO = new Duration(0);
}
