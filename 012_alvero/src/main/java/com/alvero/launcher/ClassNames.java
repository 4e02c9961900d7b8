/*
 * Static helpers that interpret JVM class names and source file names. They strip numeric "$n"
 * suffixes used by anonymous classes, cut a name down to its top-level class, detect lambda and
 * ".java" names, and list candidate class names to search for a given source file.
 */
package com.alvero.launcher;

import com.alvero.util.ArrayUtils;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class ClassNames
{
  /**
   * Repeatedly removes a trailing "$<integer>" and records each integer. Example: "Foo$1$2" yields
   * "Foo" with indices [1, 2]. For "Foo$Bar$1", the 1 is removed, then parsing "Bar" throws, so
   * the method returns "Foo$Bar" with indices [1].
   */
  private static String stripIndexSuffixes(String name, ArrayList indices)
  {
    try
    {
      for (;;) {
        int pos = name.lastIndexOf('$');
        // Stops when there is no '$', when '$' is the first character (as in "$1"), or when '$' is
        // the last character.
        if ((pos == 0) || (pos == name.length() - 1) || (pos == -1)) {
          break;
        }
        // Negative numbers such as "-1" parse successfully; text that is not a number, or a value
        // outside the int range, throws NumberFormatException, which ends the loop.
        int i = Integer.valueOf(name.substring(pos + 1)).intValue();
        if (indices != null) {
          indices.add(Integer.valueOf(i));
        }
        name = name.substring(0, pos);
      }
    } catch (NumberFormatException ignored) {}
    // The suffixes were collected from right to left, so reversing puts them outermost-first. This
    // also runs after an early exit through the exception.
    if (indices != null) {
      Collections.reverse(indices);
    }
    
    return name;
  }
  


  public static String baseClassName(String name)
  {
    return stripIndexSuffixes(name, null);
  }
  
  /**
   * Cuts at the first '$', so "a.Foo$Bar$1" gives "a.Foo".
   */
  public static String topLevelName(String fullClassName) { int pos = fullClassName.indexOf('$');
    return pos != -1 ? fullClassName.substring(0, pos) : fullClassName;
  }
  
  public static int[] indexSuffixes(String fullClassName) {
    ArrayList indices = new ArrayList();
    stripIndexSuffixes(fullClassName, indices);
    
    int[] result = new int[indices.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Integer)indices.get(i)).intValue();
    }
    
    return result;
  }
  
  public static boolean isLambda(String fullClassName)
  {
    if (fullClassName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    // Lower-cases the name first, so the match ignores case and can hit anywhere in the name.
    return fullClassName.toLowerCase().contains("lambda$");
  }
  
  public static boolean isJavaFile(String className)
  {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    return className.toLowerCase().endsWith(".java");
  }
  
  public static boolean isAngleBracketed(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    return (s.startsWith("<")) && (s.endsWith(">"));
  }
  
  /**
   * A null source file name, or one ending in .java, yields only the class name. Otherwise, for
   * example, "com.x.Foo$class" with "Bar.scala" yields ["com.x.Foo", "com.x.Foo$class",
   * "com.x.Bar"].
   */
  public static String[] candidateNames(String fullJavaClassName, String sourceFileName)
  {
    if (fullJavaClassName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if ((sourceFileName == null) || (isJavaFile(sourceFileName)))
      return new String[] { fullJavaClassName };
    ArrayList result = new ArrayList();
    if (fullJavaClassName.endsWith("$class")) {
      result.add(StringUtils.removeSuffix(fullJavaClassName, "$class"));
    }
    result.add(fullJavaClassName);
    int lastDotInFileName = sourceFileName.lastIndexOf('.');
    // lastDot > 0 keeps a name such as ".hidden" whole instead of cutting it to an empty string.
    String fileNameNoExt = lastDotInFileName > 0 ? sourceFileName.substring(0, lastDotInFileName) : sourceFileName;
    int lastDotInClassName = fullJavaClassName.lastIndexOf('.');
    String fullNameReplaced = lastDotInClassName > 0 ? fullJavaClassName.substring(0, lastDotInClassName + 1) + fileNameNoExt : fileNameNoExt;
    
    // Skips the replaced name when it equals the class name, so a plain "com.x.Foo" with "Foo.kt"
    // lists only one entry.
    if (!fullNameReplaced.equals(fullJavaClassName)) {
      result.add(fullNameReplaced);
    }
    
    return ArrayUtils.toStringArray(result);
  }
}
