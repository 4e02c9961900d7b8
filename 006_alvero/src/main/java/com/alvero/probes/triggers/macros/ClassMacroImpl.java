/*
 * Expands the CLASS macro by writing the name of the class taken from the probe context. The
 * receiver, arguments, result and exception are not used.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ClassMacroImpl extends MethodContextMacroImpl {
  @Override
  public void expandImpl(@NotNull Writer writer, @Nullable Object thisObject, @NotNull Class<?> clazz, @NotNull String method, @NotNull String methodSignature, @NotNull String javaExceptionName, @Nullable Object[] args, @Nullable Object result, @Nullable Throwable thrownException) {
    // Parameters 3 to 6 must be non-null here, whereas MacroImpl.expand declares them nullable.
    if (writer == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (clazz == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (method == null) throw new IllegalArgumentException("Parameter 4 must not be null");
    if (methodSignature == null) throw new IllegalArgumentException("Parameter 5 must not be null");
    if (javaExceptionName == null) throw new IllegalArgumentException("Parameter 6 must not be null");

    // Class.getName gives the binary name, so a nested class appears as Outer$Inner and a String
    // array as [Ljava.lang.String;.
    writer.write(clazz.getName());
  }
}
