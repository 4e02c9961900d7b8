/*
 * Writes the value returned by an intercepted method as a void marker, or in the verbose,
 * persistent-ID or short form chosen from the option at construction.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ReturnValueMacroImpl extends MethodContextMacroImpl {
  private final boolean myToString;
  private final boolean myPersistentId;

  public ReturnValueMacroImpl(@NotNull String option) {
    myToString = ReturnValueMacro.OPTION_TO_STRING.equals(option);
    myPersistentId = ReturnValueMacro.OPTION_PERSISTENT_ID.equals(option);
  }

  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    // A JVM method descriptor ends with V only for a void return type, e.g. (I)V, so <void> is
    // written before any option is consulted.
    if (signature.endsWith("V")) {
      out.write("<void>");
    } else if (myToString) {
      out.write(MacroProcessor.toStringSafe(retVal));
    } else if (myPersistentId) {
      out.write(MacroProcessor.toPersistentId(retVal));
    } else if (retVal == null) {
      out.write("null");
    } else {
      final Class<?> retValClass = retVal.getClass();

      if (MacroProcessor.isSimpleType(retValClass)) {
        out.write(MacroProcessor.toStringSafe(retVal));
      } else {
        out.write(retValClass.getName());
        out.write("@");
        out.write(Integer.toHexString(System.identityHashCode(retVal)));
      }
    }
  }
}
