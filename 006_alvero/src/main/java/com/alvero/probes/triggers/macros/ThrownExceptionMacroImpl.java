/*
 * Expands a macro into the exception thrown by the probed method, written either as a single
 * string or as a full stack trace with causes through Writer.write(Throwable).
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ThrownExceptionMacroImpl extends MethodContextMacroImpl {
  private final boolean myMessageOnly;

  public ThrownExceptionMacroImpl(@NotNull String option) {
    // Only the exact, case-sensitive option MESSAGE selects the single-string form; any other
    // option, including an empty one, writes the full trace.
    myMessageOnly = "MESSAGE".equals(option);
  }

  public void expandImpl(@NotNull Writer writer,
                         @Nullable Object obj,
                         @NotNull Class clazz,
                         @NotNull String methodName,
                         @NotNull String methodSignature,
                         @NotNull String paramsSignature,
                         @Nullable Object[] args,
                         @Nullable Object returnValue,
                         @Nullable Throwable thrownException) {
    if (myMessageOnly) {
      writer.write(MacroProcessor.toStringSafe(thrownException));
    } else {
      // A null exception here writes "null" and a newline rather than failing.
      writer.write(thrownException);
    }
  }
}
