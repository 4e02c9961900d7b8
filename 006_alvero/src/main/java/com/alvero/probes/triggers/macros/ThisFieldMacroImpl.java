/*
 * Writes the value of a named instance field of the receiver, found by reflection; the name is the
 * macro option string. A null receiver, as in a static call, writes nothing.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.lang.reflect.Field;

final class ThisFieldMacroImpl extends MethodContextMacroImpl {
  static final String NAME = "EVAL_FIELD";

  static final MacroOption[] OPTIONS =
      new MacroOption[] {
        new MacroOption("field_name", "Value of instance field"),
      };

  final String myFieldName;

  public ThisFieldMacroImpl(String optVal) {
    myFieldName = optVal;
  }

  public void expandImpl(@NotNull Writer out, @Nullable Object thiz, @NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, @NotNull String parameterTypes, @Nullable Object[] parameters, @Nullable Object retVal, @Nullable Throwable e) {
    if (thiz != null) {
      Field f = null;
      // Walks from clazz up the superclass chain and stops at the first declaration, so a subclass
      // field hides a same-named superclass field.
      for (Class cls = clazz; cls != null; cls = cls.getSuperclass()) {
        try {
          f = cls.getDeclaredField(myFieldName);
          break;
        } catch (NoSuchFieldException e1) {
          // ignore
        }
      }
      if (f != null) {
        // Failures while making the field accessible, reading it or writing it are swallowed, so
        // this macro writes nothing instead of breaking expansion.
        try {
          f.setAccessible(true);
          out.write(MacroProcessor.toStringSafe(f.get(thiz)));
        } catch (Throwable t) {
          // ignore
        }
      } else {
        out.write("<no such field>");
      }
    }
  }
}
