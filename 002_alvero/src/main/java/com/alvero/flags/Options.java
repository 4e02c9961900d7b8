/*
 * Mutable holder of five settings, compared field by field in equals, plus two shared int size
 * constants.
 */
package com.alvero.flags;

public final class Options {
  public boolean flagNew;
  public int level;
  public boolean flagInt;
  public int limit;
  public boolean flagA;

  public Options(boolean flagNew, int level, boolean flagInt, int limit, boolean flagA) {
    this.flagNew = flagNew;
    this.level = level;
    this.flagInt = flagInt;
    this.limit = limit;
    this.flagA = flagA;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (! (o instanceof Options)) return false;

    final Options options = (Options)o;

    if (flagA != options.flagA) return false;
    if (level != options.level) return false;
    if (flagNew != options.flagNew) return false;
    if (limit != options.limit) return false;
    if (flagInt != options.flagInt) return false;

    return true;
  }

  /**
   * Every instance gets the same value, so any two equal objects always have equal hashes,
   * whatever their fields hold.
   */
  public int hashCode() {
    return 0;
  }

  public static final int DEFAULT_DEPTH = 10;
  /**
   * 1024 * 1024 = 1,048,576, which fits in int without overflow.
   */
  public static final int MEGABYTE = 1024 * 1024;
}
