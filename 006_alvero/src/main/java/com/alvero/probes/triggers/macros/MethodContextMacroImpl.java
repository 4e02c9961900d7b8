/*
 * Base for macros that need a method call. expand checks the method context and, only when it is
 * complete, hands off to the subclass's expandImpl.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public abstract class MethodContextMacroImpl implements MacroImpl {

  public final void expand(@NotNull Writer writer, @Nullable Object object, @Nullable Class<?> aClass, @Nullable String methodName,
                           @Nullable String methodSignature, @Nullable String parameterTypes,
                           @Nullable Object[] params, @Nullable Object returnValue,
                           @Nullable Throwable thrownException) {
    // All four context values must be non-null. Otherwise the placeholder names the concrete
    // subclass through getClass().getName().
    if (aClass == null || methodName == null || methodSignature == null || parameterTypes == null) {
      writer.write("<macro ");
      writer.write(getClass().getName());
      writer.write(" is undefined outside method call>");
      return;
    }
    expandImpl(writer, object, aClass, methodName, methodSignature, parameterTypes, params, returnValue, thrownException);
  }

  /**
   * Implementations can rely on the four context values being non-null here; the receiver,
   * arguments, return value and exception may still be null.
   */
  public abstract void expandImpl(@NotNull Writer writer, @Nullable Object object,
                                  @NotNull Class<?> aClass, @NotNull String methodName,
                                  @NotNull String methodSignature, @NotNull String parameterTypes,
                                  @Nullable Object[] params, @Nullable Object returnValue, @Nullable Throwable thrownException
                                  );
}
