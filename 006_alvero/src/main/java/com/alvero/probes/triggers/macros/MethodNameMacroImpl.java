/*
 * Expands a method-context macro by writing the intercepted method's name unchanged to the writer,
 * ignoring every other call argument.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class MethodNameMacroImpl extends MethodContextMacroImpl {
  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    out.write(methodName);
  }
}
