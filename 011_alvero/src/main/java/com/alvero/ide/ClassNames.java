/*
 * String helpers for JVM class names: stripping and reading trailing numeric "$n" segments,
 * finding the outermost class, spotting lambda names, and listing the class names to try when a
 * source file is not a .java file.
 */
package com.alvero.ide;

import com.alvero.util.ArrayUtils;
import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.util.ArrayList;
import java.util.Collections;

public final class ClassNames {
  /**
   * Peels "$<integer>" segments off the end until the last '$' is absent, first or last, or the
   * tail is not an integer; a NumberFormatException, overflow included, ends the loop.
   * "a.B$Inner$3" gives "a.B$Inner" with indices [3]. "a.B$1$2" gives "a.B", with [2,1] collected
   * and reversed to [1,2] so that the outermost index comes first.
   */
  private static @NotNull String stripNumericSuffixes(@NotNull String name, @Nullable ArrayList<Integer> indices) {
    String result = name;
    try {
      while (true) {
        int di = result.lastIndexOf('$');
        if (di == 0 || di == result.length() - 1 || di == -1) break;
        Integer i = Integer.valueOf(result.substring(di + 1));
        if (indices != null) {
          indices.add(i);
        }
        result = result.substring(0, di);
      }
    } catch (NumberFormatException ignore) {
    }
    if (indices != null) {
      Collections.reverse(indices);
    }
    return result;
  }

  public static @NotNull String withoutSuffixes(@NotNull String name) {
    return stripNumericSuffixes(name, null);
  }

  public static @NotNull String outermostName(@NotNull String fullClassName) {
    int firstDollar = fullClassName.indexOf('$');
    return firstDollar != -1 ? fullClassName.substring(0, firstDollar) : fullClassName;
  }

  public static @NotNull int[] suffixIndices(@NotNull String name) {
    ArrayList<Integer> indices = new ArrayList<>();
    stripNumericSuffixes(name, indices);
    int[] result = new int[indices.size()];
    for (int i = 0; i < result.length; ++i) {
      result[i] = indices.get(i);
    }
    return result;
  }

  public static boolean isLambda(@NotNull String className) {
    return className.toLowerCase().contains("lambda$");
  }

  public static boolean isJavaFile(@NotNull String sourceFile) {
    return sourceFile.toLowerCase().endsWith(".java");
  }

  public static boolean isBracketed(@NotNull String className) {
    return className.startsWith("<") && className.endsWith(">");
  }

  /**
   * With a .java source or no source, only the name itself is returned. Otherwise, for example,
   * "p.Foo$class" with "Bar.scala" gives ["p.Foo", "p.Foo$class", "p.Bar"]: the name without its
   * $class suffix, the name, then the source file's base name in the same package, which is
   * skipped if it equals the name.
   */
  public static @NotNull String[] candidateNames(@NotNull String className, @Nullable String srcFile) {
    if (srcFile == null || isJavaFile(srcFile)) {
      return new String[]{className};
    }
    ArrayList<String> candidates = new ArrayList<>();
    if (className.endsWith("$class")) {
      candidates.add(StringUtils.removeSuffix(className, "$class"));
    }
    candidates.add(className);
    int dot2 = srcFile.lastIndexOf('.');
    String baseName = dot2 > 0 ? srcFile.substring(0, dot2) : srcFile;
    int dot1 = className.lastIndexOf('.');
    String candidate = dot1 > 0 ? className.substring(0, dot1 + 1) + baseName : baseName;
    if (!candidate.equals(className)) {
      candidates.add(candidate);
    }
    return ArrayUtils.toStringArray(candidates);
  }
}
