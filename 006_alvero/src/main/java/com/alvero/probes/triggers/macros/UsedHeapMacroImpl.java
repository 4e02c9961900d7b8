/*
 * Writes the total used heap from TelemetryValues in the unit given at construction.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

/**
 * Used heap memory
 */
final class UsedHeapMacroImpl implements MacroImpl {
  @NotNull
  private final MemoryFormatter myFormatter;

  /**
   * The unit string goes to MemoryFormatter unchanged, and its meaning is decided there.
   */
  public UsedHeapMacroImpl(@NotNull String unit) {
    myFormatter = new MemoryFormatter(unit);
  }

  public final void expand(@NotNull Writer writer,
                           @Nullable Object obj,
                           @Nullable Class clazz,
                           @Nullable String methodName,
                           @Nullable String methodSignature,
                           @Nullable String paramsSignature,
                           @Nullable Object[] args, @Nullable Object returnValue, @Nullable Throwable thrownException) {
    // Context arguments are ignored, so the output depends only on the telemetry values at the
    // time of the call; the heap maximum is passed alongside the used amount.
    myFormatter.format(writer, TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
  }
}
