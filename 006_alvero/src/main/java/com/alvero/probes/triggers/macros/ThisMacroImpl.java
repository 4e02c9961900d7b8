/*
 * Writes the receiver of an intercepted call in the mode chosen from the option at construction.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ThisMacroImpl extends MethodContextMacroImpl {
  private final boolean myToString;
  private final boolean myPersistentId;

  public ThisMacroImpl(@NotNull String option) {
    myToString = ThisMacro.OPTION_TO_STRING.equals(option);
    myPersistentId = ThisMacro.OPTION_PERSISTENT_ID.equals(option);
  }

  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    if (myToString) {
      out.write(MacroProcessor.toStringSafe(thiz));
    } else if (myPersistentId) {
      out.write(MacroProcessor.toPersistentId(thiz));
    } else if (thiz != null) {
      final Class<?> thizClass = thiz.getClass();
      out.write(thizClass.getName());
      out.write("@");
      out.write(Integer.toHexString(System.identityHashCode(thiz)));
    } else {
      out.write(clazz.getName());
    }
  }
}
