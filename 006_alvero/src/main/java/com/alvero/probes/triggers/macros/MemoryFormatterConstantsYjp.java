package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Used for common to YJP and macros in CLR
 */
public class MemoryFormatterConstantsYjp {

  @NotNull
  public static final String KB = "KB";
  @NotNull
  public static final String MB = "MB";
  @NotNull
  public static final String GB = "GB";
  @NotNull
  public static final String PERCENT = "%";
}
