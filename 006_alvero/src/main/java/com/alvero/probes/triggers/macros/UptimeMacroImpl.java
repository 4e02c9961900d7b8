/*
 * Writes the JVM uptime taken from AgentNatives, using a formatter chosen once in the constructor
 * from the macro option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final class UptimeMacroImpl implements MacroImpl {
  private final DurationFormatter myFormatter;

  public UptimeMacroImpl(String option) {
    // Any option other than "ms" falls back to hh:mm:ss
    if (UptimeMacro.OPTION_MS.equals(option)) {
      myFormatter = DurationFormatter.RAW_MS;
    }
    else {
      myFormatter = DurationFormatter.HH_MM_SS;
    }
  }

  public void expand(@NotNull Writer writer, @Nullable Object obj, @Nullable Class clazz, @Nullable String methodName,
                     @Nullable String methodSignature, @Nullable String paramsSignature, @Nullable Object[] args,
                     @Nullable Object returnValue, @Nullable Throwable thrownException)
  {
    // All context arguments are ignored, and the uptime is queried on every expansion, so repeated
    // expansions can differ.
    myFormatter.format(writer, AgentNatives.getUptimeMs());
  }
}
