/*
 * Writes a dump of all threads built by ThreadDumpUtil.getThreadDump; the call context is ignored,
 * and a failed dump yields error text instead of an exception.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ThreadDumpMacroImpl implements MacroImpl {

  public final void expand(@NotNull Writer out, @Nullable Object thiz, @Nullable Class<?> clazz,
    @Nullable String methodName, @Nullable String signature, @Nullable String parameterTypes,
    @Nullable Object[] parameters, @Nullable Object _retValObj,  @Nullable Throwable _exceptionObj) {
    out.write(ThreadDumpUtil.getThreadDump());
  }
}
