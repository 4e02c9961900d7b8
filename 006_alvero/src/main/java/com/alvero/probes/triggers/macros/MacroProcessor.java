/*
 * Splits a template once, at construction, into literal text and macro objects, then writes them
 * in order through expandMacros on each call. Text from "${" to the next "}" goes to a new
 * MacroTypeFactoryYjpAgent, which returns a MacroImpl, or the raw text for anything it cannot
 * parse. Static helpers give fail-soft string forms and a type check.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Parser and formatter for templates with macros.
 */
public final class MacroProcessor {

  private static final HashSet<Class<?>> SIMPLE_TYPES = new HashSet<Class<?>>();

  static {
    SIMPLE_TYPES.add(Boolean.class);
    SIMPLE_TYPES.add(Character.class);
    SIMPLE_TYPES.add(Byte.class);
    SIMPLE_TYPES.add(Short.class);
    SIMPLE_TYPES.add(Integer.class);
    SIMPLE_TYPES.add(Long.class);
    SIMPLE_TYPES.add(Float.class);
    SIMPLE_TYPES.add(Double.class);
    SIMPLE_TYPES.add(String.class);
  }

  /**
   * Holds only Strings and MacroImpl objects, in template order; expandMacros casts on that basis.
   */
  private final ArrayList<Object> myParts = new ArrayList<Object>();

  public MacroProcessor(String template) {
    StringBuilder macro = new StringBuilder();
    boolean parsingMacro = false;
    MacroTypeFactoryYjpAgent myTypeFactory = new MacroTypeFactoryYjpAgent();
    for (int i = 0; i < template.length(); i++) {
      char ch = template.charAt(i);
      // Example: "a${X}b" gives "a", then the result for "${X}", then "b". A template starting
      // with "${" first adds an empty string. A second "${" before any "}" flushes the open text
      // as a plain string.
      if (ch == '{' && i > 0 && template.charAt(i - 1) == '$') {
        macro.setLength(macro.length() - 1);
        myParts.add(macro.toString());
        macro.setLength(0);
        macro.append('$');
        parsingMacro = true;
      }
      macro.append(ch);
      if (ch == '}' && parsingMacro) {
        parsingMacro = false;
        Object part = myTypeFactory.deserializeOrString(macro.toString());
        myParts.add(part);
        macro.setLength(0);
      }
    }
    if (macro.length() > 0) {
      myParts.add(macro.toString());
    }
  }

  /**
   * Catches whatever a toString override throws and returns "<unknown>" instead.
   */
  public static String toStringSafe(Object obj) {
    try {
      return String.valueOf(obj);
    } catch (Throwable ex) {
      return "<unknown>";
    }
  }

  /**
   * Null skips the native call; any failure of that call yields "<unknown>".
   */
  public static String toPersistentId(@Nullable Object obj) {
    if (obj == null) {
      return "null";
    }

    try {
      return Long.toString(AgentNatives.objectGetId(obj));
    } catch (Throwable ex) {
      return "<unknown>";
    }
  }

  public final void expandMacros(@NotNull Writer writer, @Nullable Object object,
                                 @Nullable Class<?> aClass,
                                 @Nullable String methodName,
                                 @Nullable String methodSignature, @Nullable String parameterTypes,
                                 @Nullable Object[] params, @Nullable Object returnValue,
                                 @Nullable Throwable thrownException) {
    for (Object part : myParts) {
      if (part instanceof MacroImpl) {
        MacroImpl macro = (MacroImpl)part;
        macro.expand(writer, object, aClass, methodName, methodSignature, parameterTypes, params, returnValue, thrownException);
      } else {
        writer.write((String) part);
      }
    }
    // endMessage runs once per call, even for an empty template.
    writer.endMessage();
  }

  /**
   * Case-sensitive substring test, so PARAMS inside plain text also counts.
   */
  public static boolean paramsNeeded(@NotNull String processedString) {
    return processedString.contains("PARAMS");
  }

  /**
   * Primitive classes such as int.class are not in the set, so they give false.
   */
  public static boolean isSimpleType(@NotNull Class<?> type) {
    return SIMPLE_TYPES.contains(type);
  }
}
