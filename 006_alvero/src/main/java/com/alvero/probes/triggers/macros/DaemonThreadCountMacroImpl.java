/*
 * Writes the daemon thread count held in TelemetryValues.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

final class DaemonThreadCountMacroImpl implements MacroImpl {
  @Override
  public final void expand(@NotNull Writer writer, @Nullable Object thisObject, @Nullable Class<?> clazz, @Nullable String method, @Nullable String methodSignature, @Nullable String javaExceptionName, @Nullable Object[] args, @Nullable Object result, @Nullable Throwable thrownException) {
    if (writer == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // The context arguments are ignored, and the count is whatever the static field holds at call
    // time.
    writer.write(TelemetryValues.ourDaemonThreadCount);
  }
}
