/*
 * Writes the process CPU time held in TelemetryValues as a duration with milliseconds.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

final class CpuTimeMacroImpl implements MacroImpl {
  @Override
  public final void expand(@NotNull Writer writer, @Nullable Object thisObject, @Nullable Class<?> clazz, @Nullable String method, @Nullable String methodSignature, @Nullable String javaExceptionName, @Nullable Object[] args, @Nullable Object result, @Nullable Throwable thrownException) {
    if (writer == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Through HH_MM_SS_ms, 3723456 ms writes 1, :0, 2, :0, 3, . and 456, giving 1:02:03.456.
    DurationFormatter.HH_MM_SS_ms.format(writer, TelemetryValues.ourCpuTimeMs);
  }
}
