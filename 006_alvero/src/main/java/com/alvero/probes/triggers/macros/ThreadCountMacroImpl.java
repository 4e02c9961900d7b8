/*
 * Writes the live thread count last stored in TelemetryValues, ignoring every call-context
 * argument, so it can expand whether or not a method call is present.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

final class ThreadCountMacroImpl implements MacroImpl {
  public final void expand(@NotNull Writer out, @Nullable Object thiz, @Nullable Class<?> clazz,
    @Nullable String methodName, @Nullable String signature, @Nullable String parameterTypes,
    @Nullable Object[] parameters, @Nullable Object _retValObj,  @Nullable Throwable _exceptionObj) {
    out.write(TelemetryValues.ourLiveThreadCount);
  }
}
