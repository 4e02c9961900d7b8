/*
 * Decides whether a method signature, given as type-name strings, matches a list of parameter
 * types of kind T, which a subclass turns into names through toTypeName.
 */
package com.alvero.ide;

import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class SignatureMatcher<T> {

  protected abstract @NotNull String toTypeName(@NotNull T t);

  public boolean matchesSignature(@NotNull String[] signature, @Nullable T[] parameterTypes, @Nullable HashSet<String> rawArgumentTypes) {
    if (parameterTypes == null) {
      return false;
    }

    if (signature.length != parameterTypes.length) {
      return false;
    }

    ArrayList<String> types = new ArrayList<>();

    // All names are converted before any comparison, and a conversion that throws is logged and
    // counts as no match.
    for (T parameterType : parameterTypes) {
      String typeName;
      try {
        typeName = toTypeName(parameterType);
      } catch (Throwable e) {
        PluginLog.logError(e);
        return false;
      }
      types.add(typeName);
    }

    for (int i = 0; i < signature.length; ++i) {
      String a = signature[i];
      String b = normalizeType(types.get(i));

      // Only the parameter side is normalised; the '$'-to-'.' form lets nested classes match. A
      // mismatch is still accepted when the signature has java.lang.Object and the parameter's
      // base name is a raw argument type at the same array depth, for example "java.lang.Object[]"
      // against "T[]" with "T" in the set.
      if (!b.equals(a) && !b.equals(a.replace('$', '.'))) {

        // accept java.lang.Object in the signature where the parameter type is one of the raw argument types
        if (rawArgumentTypes != null) {
          TypeSpec actual = new TypeSpec(b);
          TypeSpec expected = new TypeSpec(a);
          if (actual.arrayDimensions == expected.arrayDimensions &&
              rawArgumentTypes.contains(actual.baseName) &&
              "java.lang.Object".equals(expected.baseName)) {
            continue;
          }
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Erases generics and turns varargs into an array, so "java.util.List<String>..." becomes
   * "java.util.List[]".
   */
  static String normalizeType(@NotNull String type) {
    String baseType = stripGenerics(type);
    if (baseType.endsWith("...")) {
      baseType = baseType.substring(0, baseType.length() - 3) + "[]";
    }
    return baseType;
  }

  private static String stripGenerics(@NotNull String type) {
    int i1 = type.indexOf('<');
    if (i1 == -1) {
      return type;
    }
    int i2 = type.lastIndexOf('>');
    // A '>' before the first '<' leaves the text unchanged instead of cutting a reversed range.
    if (i2 < i1) {
      return type;
    }
    return type.substring(0, i1) + type.substring(i2 + 1);
  }

  private static class TypeSpec {
    private String baseName;
    private int arrayDimensions;

    TypeSpec(String line) {
      this.baseName = line;

      arrayDimensions = 0;
      while (baseName.endsWith("[]")) {
        ++arrayDimensions;
        baseName = StringUtils.removeSuffix(baseName, "[]");
      }
    }
  }
}
