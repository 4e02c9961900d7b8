package com.alvero.probes;

public class ProbeConstants {
  /**
   * This should be used if event row index was not set or event should be ignored
   */
  public static final int NO_ROW = 0;

  public static boolean shouldIgnoreRow(final int rowIndex) {
    // Zero and all negative values count as no row.
    return rowIndex <= NO_ROW;
  }
}
