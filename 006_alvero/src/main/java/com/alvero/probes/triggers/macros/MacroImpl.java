/*
 * Defines the expand call, which writes one macro's value to a Writer. It receives the probe call
 * context: receiver, class, method, signature, exception name, arguments, result and thrown
 * exception.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public interface MacroImpl {
  void expand(@NotNull Writer writer, @Nullable Object thisObject, @Nullable Class<?> clazz, @Nullable String method,
              @Nullable String methodSignature, @Nullable String javaExceptionName, @Nullable Object[] args,
              @Nullable Object result, @Nullable Throwable thrownException);
}
