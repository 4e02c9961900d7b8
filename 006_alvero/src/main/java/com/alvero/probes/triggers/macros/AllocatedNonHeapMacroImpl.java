/*
 * Expands the allocated non-heap macro from the non-heap committed and non-heap max values in
 * TelemetryValues. A MemoryFormatter, built once from the unit option, receives the writer and
 * both values.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

final class AllocatedNonHeapMacroImpl implements MacroImpl {
  @NotNull
  private final MemoryFormatter myFormatter;

  public AllocatedNonHeapMacroImpl(@NotNull String option) {
    if (option == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The option is fixed at construction, so every expansion of this instance uses the same unit.
    myFormatter = new MemoryFormatter(option);
  }

  @Override
  public final void expand(@NotNull Writer writer, @Nullable Object thisObject, @Nullable Class<?> clazz, @Nullable String method, @Nullable String methodSignature, @Nullable String javaExceptionName, @Nullable Object[] args, @Nullable Object result, @Nullable Throwable thrownException) {
    if (writer == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // All probe context arguments are ignored, and the static telemetry fields are read at call
    // time.
    myFormatter.format(writer, TelemetryValues.ourNonHeapMemoryCommitted, TelemetryValues.ourNonHeapMemoryMax);
  }
}
