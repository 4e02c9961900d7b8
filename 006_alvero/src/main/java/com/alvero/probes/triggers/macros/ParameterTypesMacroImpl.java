/*
 * Writes the parameterTypes string exactly as received; nothing is split or formatted here, so any
 * list layout comes from the caller.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ParameterTypesMacroImpl extends MethodContextMacroImpl {
  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    out.write(parameterTypes);
  }
}
