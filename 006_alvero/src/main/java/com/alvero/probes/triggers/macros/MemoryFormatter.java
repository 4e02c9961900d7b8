/*
 * Converts a byte count to the unit picked once in the constructor and writes it, optionally
 * followed by the unit label. A ratio of 1 means raw bytes, and 0 means a percentage of total.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Used by some macros.
 * Converts memory sizes to corresponding units.
 */
public class MemoryFormatter {

  private final long myRatio;
  @NotNull
  private final String myUnit;

  @NotNull
  public static final String KB = "KB";
  @NotNull
  public static final String MB = "MB";
  @NotNull
  public static final String GB = "GB";
  @NotNull
  public static final String PERCENT = "%";


  /**
   * Any format other than the four constants, including lowercase forms, falls back to plain
   * bytes.
   */
  public MemoryFormatter(@NotNull String format) {
    if (KB.equals(format)) {
      myRatio = 1024;
      myUnit = " KB";
    } else if (MB.equals(format)) {
      myRatio = 1024 * 1024;
      myUnit = " MB";
    } else if (GB.equals(format)) {
      myRatio = 1024 * 1024 * 1024;
      myUnit = " GB";
    } else if (PERCENT.equals(format)) {
      myRatio = 0;
      myUnit = " %";
    } else {
      myRatio = 1;
      myUnit = " B";
    }
  }

  public void format(@NotNull Writer out, long value, long total) {
    format(out, value, total, false);
  }

  public void format(@NotNull Writer out, long value, long total, boolean isAppendUnit) {
    if (myRatio == 1) {
      out.write(value);
    } else if (myRatio == 0) {
      if (total <= 0) {
        out.write("undefined");
      } else {
        // Example: value 1 with total 3 gives "33.33". String.format uses the default locale, so
        // the decimal separator may differ.
        out.write(String.format("%1$.2f", Double.valueOf(100 * value / (double) total)));
      }
    } else {
      out.write(String.format("%1$.1f", Double.valueOf(value / (double)myRatio)));
    }
    if (isAppendUnit) {
      out.write(myUnit);
    }
  }

}
