/*
 * Writes the signature string passed in exactly as received, so its format is whatever the caller
 * supplies; the rest of the call context is ignored.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class MethodSignatureMacroImpl extends MethodContextMacroImpl {
  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    out.write(signature);
  }
}
