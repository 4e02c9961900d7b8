/*
 * Declares the MB and GB unit keys with the spellings MemoryFormatter compares against.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public class MemoryFormatterConstantsClr {

  @NotNull
  public static final String MB = "MB";

  @NotNull
  public static final String GB = "GB";
}
