/*
 * Turns user search patterns into java.util.regex matchers. patternToJavaRegExp rewrites a
 * wildcard pattern character by character into a regex, with '*' as a wildcard and optional
 * camel-hump matching, where upper-case letters may be preceded by identifier characters. The
 * compile methods wrap that result, or a raw regex given after a leading '=', in a DOTALL Pattern.
 * Every returned Matcher is bound to an empty string, so callers must reset it with real input
 * before matching.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegExpUtil {
  @NotNull
  public static final String SPECIAL_CHARS = ".[](){}$^+-|!?\\";

  private static String escape(char c) {
    StringBuilder b = new StringBuilder();
    if (SPECIAL_CHARS.indexOf(c) != -1) {
      b.append('\\').append(c);
    } else if (Character.isLetterOrDigit(c)) {
      b.append(c);
    } else {
      b.append("\\u").append(Strings.toHexLowerCase(c, 4));
    }
    return b.toString();
  }

  /**
   * True when every character is an upper-case letter, allowing one '*' only as the last
   * character; an empty pattern also counts. Such patterns drop the lower-case alternative in hump
   * mode.
   */
  private static boolean onlyUpperCase(@NotNull String pattern) {
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (Character.isLetter(c) && Character.isUpperCase(c)) continue;
      if (c == '*' && i == pattern.length() - 1) continue;
      return false;
    }
    return true;
  }

  @NotNull
  public static String patternToJavaRegExp(@NotNull String pattern, boolean caseSensitive, boolean withCamelHumps) {
    String result;
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder builder = new StringBuilder();
    boolean onlyUpperCase = onlyUpperCase(pattern);
    boolean asterisk = false;
    boolean lastIsUpperCase = false;
    int humpCount = 0;
    pattern:
    {
      for (int i = 0; ; ) {
        if (i >= pattern.length()) break;
        lastIsUpperCase = false;
        char c = pattern.charAt(i);
        // Letters and digits follow three modes: case-sensitive copies them; case-insensitive
        // without humps wraps them as [a|A]; hump mode treats upper-case letters as hump starts
        // and lower-case ones as either case. Digits and caseless letters are copied plainly, or
        // as a one-member class such as [5] in the no-hump mode.
        if (Character.isLetterOrDigit(c)) {
          asterisk = false;

          if (caseSensitive) {
            builder.append(c);
          } else if (!withCamelHumps) {
            builder.append('[');

            char cLo = Character.toLowerCase(c);
            char cUp = Character.toUpperCase(c);
            if (cLo != cUp) {
              builder.append(cLo);
              builder.append('|');
              builder.append(cUp);
            } else {
              builder.append(c);
            }

            builder.append(']');
          } else if (Character.isUpperCase(c)) {
            //humps from non upper chars
            if (!onlyUpperCase) {
              // For pattern FoB this emits (F|f)[o|O]([a-zA-Z0-9\$_]*B|b): the
              // identifier-character run is allowed only in the upper-case branch and never before
              // the first character. An all-upper-case pattern such as FB gives F[a-zA-Z0-9\$_]*B.
              builder.append('(');
            }
            if (i > 0) {
              builder.append("[a-zA-Z0-9\\$_]*");
            }
            builder.append(c);
            if (!onlyUpperCase) {
              builder.append('|');
              builder.append(Character.toLowerCase(c));
              builder.append(')');
            }
            lastIsUpperCase = true;

            // humpCount is compared before incrementing, so the twelfth upper-case letter triggers
            // the cut: it is still emitted, then '.*' replaces the rest of the pattern and the
            // labelled break skips the trailing step too.
            if (humpCount++ > 10) {
              // protect from too many humps
              builder.append(".*");
              break pattern;
            }
          } else if (Character.isLowerCase(c)) {
            builder.append('[');
            builder.append(c);
            builder.append('|');
            builder.append(Character.toUpperCase(c));
            builder.append(']');
          } else {
            builder.append(c);
          }
        } else if (c == '*') {
          // Runs of '*' collapse into one '.*'; any other character resets the flag.
          if (asterisk) {
            // !!! skip * after *
          } else {
            asterisk = true;
            builder.append(".*");
          }
        } else {
          asterisk = false;
          builder.append(escape(c));
        }

        i++;
      }

      if ((pattern.endsWith(" ") || asterisk) && lastIsUpperCase) {
        builder.append("[a-z0-9]*");
      }
    }
    result = builder.toString();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public static Matcher compileMatcher(@NotNull String rawRegexp) throws PatternSyntaxException {
    if (rawRegexp == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // DOTALL lets '.*' match across line breaks.
    return Pattern.compile(rawRegexp, Pattern.DOTALL).matcher("");
  }

  @NotNull
  public static Matcher compileMatcherForFind(@NotNull String pattern, boolean caseSensitive, boolean withCamelHumps) {
    Matcher result;
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // A leading '=' marks the rest as a raw regex; case-insensitivity then comes from the
    // CASE_INSENSITIVE and UNICODE_CASE flags instead of the character classes built by
    // patternToJavaRegExp, and a bad regex surfaces as PatternSyntaxException.
    if (pattern.startsWith("=")) {
      int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      result = Pattern.compile(pattern.substring(1), flags).matcher("");
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    } else {
      pattern = Strings.trim(pattern, '*');
      result = compileMatcher(patternToJavaRegExp(pattern, caseSensitive, withCamelHumps));
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }
  }

  @NotNull
  public static Matcher compileDefaultMatcherForFind(@NotNull String pattern) {
    Matcher result;
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    result = compileMatcherForFind(pattern, false, true);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Unlike the find variants, neither '=' nor surrounding stars get special handling here, and
   * letters match only in their given case.
   */
  @NotNull
  public static Matcher compileCaseSensitiveMatcher(@NotNull String pattern) {
    Matcher result;
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    result = compileMatcher(patternToJavaRegExp(pattern, true, false));
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static Matcher compileCamelHumpsMatcher(@NotNull String pattern) {
    Matcher result;
    if (pattern == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    result = compileMatcher(patternToJavaRegExp(pattern, false, true));
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
}
