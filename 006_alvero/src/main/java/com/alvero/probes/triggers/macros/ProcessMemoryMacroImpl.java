/*
 * Writes the process memory value last stored in TelemetryValues through a formatter set to the MB
 * unit; every call-context argument is ignored, so it expands the same with or without an
 * intercepted method.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

final class ProcessMemoryMacroImpl implements MacroImpl {
  private final @NotNull MemoryFormatter myFormatter = new MemoryFormatter("MB");

  public ProcessMemoryMacroImpl() {}

  public final void expand(@NotNull Writer out, @Nullable Object thiz, @Nullable Class<?> clazz,
                           @Nullable String methodName, @Nullable String signature, @Nullable String parameterTypes,
                           @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    myFormatter.format(out, TelemetryValues.ourProcessMemoryUsed, 0L);
  }
}
