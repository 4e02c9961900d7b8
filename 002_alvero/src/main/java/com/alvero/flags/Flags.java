/*
 * Bit-mask constants: each is a single bit, from 2 to 2048, except flag12, which combines the 4
 * and 8 bits into 12.
 */
package com.alvero.flags;

public class Flags {
  /**
   * The shift happens in int, and the result is then widened to long, so the masks fit in the low
   * 32 bits.
   */
  public static final long flag4 = 1 << 2;
  public static final long flag8 = 1 << 3;

  public static final long flag2 = 1 << 1;
  public static final long flag128 = 1 << 7;
  public static final long flag256 = 1 << 8;
  public static final long flag512 = 1 << 9;

  public static final long flag1024 = 1 << 10;
  public static final long flag2048 = 1 << 11;

  public static final long flag12 = flag4 | flag8;
}
