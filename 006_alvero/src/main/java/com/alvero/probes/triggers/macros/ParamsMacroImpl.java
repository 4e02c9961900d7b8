/*
 * Writes each parameter of an intercepted call on its own line, indented by four spaces, in one of
 * three modes fixed at construction from the option string.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

final class ParamsMacroImpl extends MethodContextMacroImpl {
  private final boolean myToString;
  private final boolean myPersistentId;

  /**
   * Any option other than the two constants, including the empty one, leaves both flags false and
   * selects the short form; the constants differ, so both flags are never true.
   */
  public ParamsMacroImpl(@NotNull String option) {
    myToString = ParamsMacro.OPTION_TO_STRING.equals(option);
    myPersistentId = ParamsMacro.OPTION_PERSISTENT_ID.equals(option);
  }

  public void expandImpl(final @NotNull Writer out, @Nullable final Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, final @Nullable Object[] parameters, @Nullable Object retVal, @Nullable final Throwable e) {
    // A null array writes nothing at all, the same as an empty array, which simply skips every
    // loop.
    if (parameters == null) {
      return;
    }
    if (myToString) {
      for (Object parameter : parameters) {
        out.write("    ");
        out.write(MacroProcessor.toStringSafe(parameter));
        out.write("\n");
      }
    } else if (myPersistentId) {
      for (Object parameter : parameters) {
        out.write("    ");
        out.write(MacroProcessor.toPersistentId(parameter));
        out.write("\n");
      }
    } else {
      // Short form: null prints as null, simple types as their string value, and other objects as
      // class name, @ and hex identity hash, e.g. an ArrayList with identity hash 255 prints
      // java.util.ArrayList@ff.
      for (Object parameter : parameters) {
        out.write("    ");
        if (parameter != null) {
          final Class<?> parameterClass = parameter.getClass();

          if (MacroProcessor.isSimpleType(parameterClass)) {
            out.write(MacroProcessor.toStringSafe(parameter));
          } else {
            out.write(parameterClass.getName());
            out.write("@");
            out.write(Integer.toHexString(System.identityHashCode(parameter)));
          }
        } else {
          out.write("null");
        }
        out.write("\n");
      }
    }
  }
}
