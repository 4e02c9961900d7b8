/*
 * Static string helpers for substitution, case and whitespace normalization, cutting at
 * delimiters, hex and unsigned formatting, joining, pluralizing and XML escaping. Most public
 * methods reject a null argument with IllegalArgumentException naming its position, and many check
 * their own result against null before returning it. Several build on each other: the join methods
 * all funnel into joinWrapped, newlinesToDashes into replace, defaultIfEmpty into orEmpty and
 * orDefault, and each toHex overload and toMinimalHex into toPaddedHex over the shared HEX_DIGITS
 * table. toUnsignedString reuses a per-thread byte buffer.
 */
package com.alvero.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public final class Strings {
  /**
   * Scans with indexOf, copying the text between matches plus pTo into a lazily created builder
   * and resuming just past each match, so inserted text is never rescanned and matches do not
   * overlap. When the first search finds nothing, the original instance is returned; once a match
   * has been seen, a failed search appends the tail and stops. Example: replace("a-b-c", "-", "+")
   * builds "a+", then "a+b+", then appends "c", giving "a+b+c"; replace("aaa", "aa", "b") gives
   * "ba".
   */
  public static String replace(String pString, String pFrom, String pTo) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pFrom == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pTo == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // For an empty pattern, or one longer than the input, the input comes back unchanged.
    if (pFrom.isEmpty() || pString.length() < pFrom.length()) {
      return pString;
    }
    StringBuilder buf = null;
    for (int i = 0; i < pString.length(); ) {
      int j = pString.indexOf(pFrom, i);
      if (j >= 0) {
        if (buf == null) {
          buf = new StringBuilder();
        }
        buf.append(pString.substring(i, j));
        buf.append(pTo);
        i = j + pFrom.length();
      } else if (i != 0) {
        buf.append(pString.substring(i));
        break;
      } else {
        return pString;
      }
    }
    return buf != null ? buf.toString() : "";
  }

  /**
   * Splits on spaces with StringTokenizer, so runs of spaces and leading or trailing spaces vanish
   * and words are rejoined with single spaces. The first word is kept as is; each later word that
   * starts with an upper-case letter followed by a character that is not upper case is lower-cased
   * entirely, unless it is one of the three listed words. Example: "Open  Project URL" becomes
   * "Open project URL", since the second letter of "URL" is upper case; one-letter words such as
   * "A" are kept.
   */
  public static String toDisplayName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    StringBuilder buf = new StringBuilder(name.length());
    StringTokenizer tokenizer = new StringTokenizer(name, " ");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (buf.length() == 0) {
        buf.append(token);
      } else {
        buf.append(' ');

        if (token.equals("Microsoft") ||
            token.equals("Visual") ||
            token.equals("Studio")) {
          // leave as is:
          buf.append(token);
        } else {
          // if starts with one capital letter followed by lower-caps - convert to lower-caps:
          if (token.length() >= 2 && Character.isUpperCase(token.charAt(0)) &&
              !Character.isUpperCase(token.charAt(1))) {
            buf.append(token.toLowerCase());
          } else {
            buf.append(token);
          }
        }
      }
    }
    return buf.toString();
  }

  /**
   * Compares the first prefix.length() characters pairwise after Character.toLowerCase on each, so
   * the test works per char and does not depend on the locale; an empty prefix always matches and
   * a prefix longer than str never does.
   */
  public static boolean startsWithIgnoreCase(String str, String prefix) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int l = prefix.length();
    if (str.length() < l) {
      return false;
    }
    int i = 0, j = 0;
    while (--l >= 0) {
      if (Character.toLowerCase(str.charAt(i++)) != Character.toLowerCase(prefix.charAt(j++))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Remove all blocks from input that are excluded between open and close sequences.
   */
  public static String removeDelimited(String input, String open, String close) {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (open == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (close == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (open.isEmpty()) {
      Assertions.fail();
    }
    if (close.isEmpty()) {
      Assertions.fail();
    }
    if (open.endsWith(close)) {
      Assertions.fail();
    }

    // A two-state scan: outside a block, characters are copied until open is seen; inside, they
    // are skipped until close is seen. Blocks do not nest, and an open with no close drops the
    // rest of the input. Example with "(" and ")": "a(b(c)d)e" gives "ad)e", because the inner "("
    // is skipped while inside and the first ")" ends the block.
    StringBuilder res = new StringBuilder();
    boolean inside = false;
    int len = input.length();
    for (int i = 0; i < len; ) {
      if (!inside) {
        if (input.startsWith(open, i)) {
          inside = true;
          i += open.length();
        } else {
          res.append(input.charAt(i));
          i++;
        }
      } else {
        if (input.startsWith(close, i)) {
          inside = false;
          i += close.length();
        } else {
          i += 1;
        }
      }
    }
    return res.toString();
  }

  /**
   * Indexed by a nibble value from 0 to 15 to give its upper-case hex digit.
   */
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Each overload fixes the digit count at two per byte of its type. The argument is widened to
   * long, so negative byte, short and int values are sign-extended, but only the low digits are
   * kept: toHex((byte)-1) gives "FF" and toHex(255) gives "000000FF"; a char widens without sign.
   */
  public static String toHex(byte pVal) {
    return toPaddedHex(pVal, 2);
  }

  public static String toHex(char pVal) {
    return toPaddedHex(pVal, 4);
  }

  public static String toHex(short pVal) {
    return toPaddedHex(pVal, 4);
  }

  public static String toHex(int pVal) {
    return toPaddedHex(pVal, 8);
  }

  public static String toHex(long pVal) {
    return toPaddedHex(pVal, 16);
  }

  /**
   * Strips leading zeros from the 16-digit form, e.g. 255 gives "00000000000000FF" and then "FF";
   * zero is handled first because stripping would leave an empty string. Negative values keep all
   * 16 digits since their top digit is not zero.
   */
  public static String toMinimalHex(long pVal) {
    if (pVal == 0) {
      return "0";
    }
    String hex = toHex(pVal);
    int k = 0;
    while (k < hex.length() && hex.charAt(k) == '0') {
      k++;
    }
    return hex.substring(k);
  }

  /**
   * Fills the array from the right, one nibble per digit, shifting v right by 4 each time; bits
   * above the requested width are dropped, so toPaddedHex(0x123, 2) gives "23". A count of 0 gives
   * an empty string and a negative count fails when the array is allocated. The shift is
   * arithmetic, so past 16 digits a negative value keeps producing F and a positive one 0.
   */
  public static String toPaddedHex(long pVal, int pDigits) {
    char[] ret = new char[pDigits];
    long v = pVal;
    for (int i = pDigits - 1; i >= 0; i--) {
      ret[i] = HEX_DIGITS[(int)v & 0xf];
      v >>= 4;
    }
    return new String(ret);
  }

  // per-thread buffer, zeroed on each get(); the extra leading zero byte keeps the BigInteger positive
  private static final ThreadLocal buffers = new ThreadLocal() {
    protected byte[] initialValue() {
      return new byte[9];
    }

    public byte[] get() {
      byte[] bytes = (byte[])super.get();
      Arrays.fill(bytes, (byte)0);
      return bytes;
    }
  };

  /**
   * Non-negative values print directly. A negative one is its bit pattern read as unsigned: the
   * eight bytes go big-endian into buffer slots 8 down to 1, slot 0 stays zero, and BigInteger
   * reads the nine bytes as a positive two's-complement number. Example: -1 fills slots 1 to 8
   * with 0xFF, giving 18446744073709551615.
   */
  public static String toUnsignedString(long val) {
    if (val >= 0) {
      return Long.toString(val);
    }

    byte[] bytes = ((byte[])buffers.get());
    long uval = val;
    for (int i = 0; i < 8; i++) {
      bytes[bytes.length - i - 1] = (byte)uval;
      uval >>= 8;
    }
    return new BigInteger(bytes).toString();
  }

  /**
   * Encodes by charset name; UTF-8 is a charset every Java platform must support, so the catch
   * only turns the checked exception into an unchecked one.
   */
  public static byte[] toUtf8Bytes(String pString) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      byte[] v = pString.getBytes("utf-8");
      if (v == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return v;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Maps null to "" through orDefault and returns any other string, an empty one included,
   * unchanged.
   */
  public static String orEmpty(String pString) {
    String v = orDefault(pString, "");
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Because the default itself must not be null, the result is never null.
   */
  public static String orDefault(String pString, String pDefault) {
    if (pDefault == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String v = (pString != null) ? pString : pDefault;
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Only "" becomes null; strings made of whitespace are returned as they are.
   */
  public static String emptyToNull(String pString) {
    return pString != null && pString.isEmpty() ? null : pString;
  }

  public static boolean isNullOrEmpty(String pString) {
    return pString == null || pString.isEmpty();
  }

  /**
   * Both null and "" are replaced by pDefault, with orEmpty turning null into "" first; pDefault
   * has to be non-empty, otherwise Assertions.fail is called. Whitespace-only input counts as
   * non-empty.
   */
  public static String defaultIfEmpty(String pString, String pDefault) {
    if (pDefault == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pDefault.isEmpty()) {
      Assertions.fail();
    }
    String v = orEmpty(pString);
    if (v.isEmpty()) {
      v = pDefault;
    }
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Strings shorter than pMaxLength come back unchanged; any other is cut to pMaxLength characters
   * and gets "..." appended, so the result can be three characters longer than the limit. Example:
   * truncate("abcdef", 3) gives "abc...", and truncate("abc", 3) also gives "abc...". pMaxLength
   * must be positive.
   */
  public static String truncate(String pString, int pMaxLength) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pMaxLength <= 0) {
      Assertions.fail();
    }
    String v = pString.length() < pMaxLength ? pString : pString.substring(0, pMaxLength) + "...";
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Only the space and '\n' count as whitespace here: each run of them becomes one space,
   * including runs at either end, which are kept rather than trimmed. Tabs and '\r' pass through,
   * so "a\r\n\n b" becomes "a\r b".
   */
  public static String collapseWhitespace(String pString) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int len = pString.length();
    StringBuilder res = new StringBuilder(len);
    boolean spaceOrNewLine = false;
    for (int i = 0; i < len; i++) {
      char c = pString.charAt(i);
      if (c == ' ' || c == '\n') {
        if (!spaceOrNewLine) {
          res.append(' ');
          spaceOrNewLine = true;
        }
      } else {
        res.append(c);
        spaceOrNewLine = false;
      }
    }
    String v = res.toString();
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Each '\n' becomes a space, an em dash and a space through replace; '\r' stays in place, so
   * "a\r\nb" gives "a\r — b".
   */
  public static String newlinesToDashes(String pString) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String v = replace(pString, "\n", " — ");
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Each element is preceded by pPrefix and followed by pSeparator, except that the separator
   * after the last element is written only when pLastSeparator is set. Example: prefix "- ",
   * elements "a" and "b", separator "\n" give "- a\n- b", or "- a\n- b\n" with pLastSeparator. An
   * empty array gives "", and null elements are written as "null" by StringBuilder.
   */
  public static String joinWrapped(String pPrefix, String[] pStrings, String pSeparator,
                                   boolean pLastSeparator) {
    if (pPrefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pStrings == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pSeparator == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < pStrings.length; i++) {
      String string = pStrings[i];
      res.append(pPrefix);
      res.append(string);
      if (pLastSeparator || i < pStrings.length - 1) {
        res.append(pSeparator);
      }
    }
    String v = res.toString();
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }

  /**
   * Every line, the last included, ends with '\n'; an empty array gives "".
   */
  public static String joinLines(String[] pStrings) {
    if (pStrings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return joinWrapped("", pStrings, "\n", true);
  }

  /**
   * Works like joinLines but puts pPrefix before each line.
   */
  public static String joinWithPrefix(String pPrefix, String[] pStrings) {
    if (pPrefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pStrings == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return joinWrapped(pPrefix, pStrings, "\n", true);
  }

  /**
   * pSeparator is passed on as the per-line prefix, so it starts each element while '\n' follows
   * each one: ", " with "a" and "b" gives ", a\n, b\n".
   */
  public static String joinList(String pSeparator, List<String> pList) {
    if (pSeparator == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pList == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return joinWithPrefix(pSeparator, pList.toArray(new String[pList.size()]));
  }

  /**
   * The separator also follows the last element, e.g. "a" and "b" with "," give "a,b,".
   */
  public static String joinWithSeparator(String[] pStrings, String pSeparator) {
    if (pStrings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pSeparator == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return joinWrapped("", pStrings, pSeparator, true);
  }

  /**
   * Returns the text before the first character that occurs anywhere in pDelimeters, each
   * delimiter being a single char. Example: ("key=value;x", "=;") gives "key"; a leading delimiter
   * gives ""; with no delimiter present, or either argument empty, pString comes back whole.
   */
  public static String substringBeforeAny(String pString, String pDelimeters) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pDelimeters == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pString.isEmpty() || pDelimeters.isEmpty()) {
      if (pString == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return pString;
    }

    int indexNoDelimiters = pDelimeters.length();
    int indexNoString = pString.length();
    for (int i = 0; i < indexNoString; i++) {
      char c = pString.charAt(i);
      for (int k = 0; k < indexNoDelimiters; k++) {
        if (c == pDelimeters.charAt(k)) {
          String v = pString.substring(0, i);
          if (v == null) {
            throw new IllegalStateException("Method must not return null");
          }
          return v;
        }
      }
    }
    if (pString == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return pString;
  }

  /**
   * Scans from the end and returns what follows the last character found in pDelimeters:
   * ("dir/sub\\file.txt", "/\\") gives "file.txt", and a trailing delimiter gives "". With no
   * delimiter present, or either argument empty, pString comes back whole.
   */
  public static String substringAfterLastAny(String pString, String pDelimeters) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pDelimeters == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pString.isEmpty() || pDelimeters.isEmpty()) {
      if (pString == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return pString;
    }

    int indexNoDelimiters = pDelimeters.length();
    for (int i = pString.length() - 1; i >= 0; i--) {
      char c = pString.charAt(i);
      for (int k = 0; k < indexNoDelimiters; k++) {
        if (c == pDelimeters.charAt(k)) {
          String v = pString.substring(i + 1);
          if (v == null) {
            throw new IllegalStateException("Method must not return null");
          }
          return v;
        }
      }
    }
    if (pString == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return pString;
  }

  /**
   * Strips pPrefix once when pString starts with it, e.g. ("--verbose", "-") gives "-verbose"; an
   * empty prefix or no match returns pString.
   */
  public static String removePrefix(String pString, String pPrefix) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pPrefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String v;
    if (pString.startsWith(pPrefix)) {
      v = pString.substring(pPrefix.length());
      if (v != null) {
        return v;
      }
    } else if (pString != null) {
      return pString;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Mirrors removePrefix at the end: ("report.txt", ".txt") gives "report", and only one
   * occurrence is removed.
   */
  public static String removeSuffix(String pString, String pSuffix) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (pSuffix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String v;
    if (pString.endsWith(pSuffix)) {
      v = pString.substring(0, pString.length() - pSuffix.length());
      if (v != null) {
        return v;
      }
    } else if (pString != null) {
      return pString;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * A count of zero gives "" and a negative count fails when the array is allocated.
   */
  public static String repeatChar(char pChar, int pTimes) {
    char[] arr = new char[pTimes];
    Arrays.fill(arr, pChar);
    return new String(arr);
  }

  /**
   * Drops trailing characters whose code is at most that of a space, which covers tabs, CR, LF and
   * other control characters, while leading ones stay; all-blank input gives "".
   */
  public static String trimTrailing(String pString) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int i = pString.length();
    while (i > 0 && pString.charAt(i - 1) <= ' ') {
      i--;
    }
    return pString.substring(0, i);
  }

  /**
   * Appends 's' to the noun for every count except exactly 1, so 0 gives "0 files" and -1 gives
   * "-1 files".
   */
  public static String pluralize(long pNumber, String pNoun) {
    if (pNoun == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String s = String.valueOf(pNumber) + " " + (pNumber == 1 ? pNoun : (pNoun + 's'));
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  /**
   * Uses the same count rule as pluralize, choosing pSingular only for 1.
   */
  public static String pluralizeWithForms(long pNumber, String pSingular, String pPlural) {
    if (pSingular == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (pPlural == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    String s = String.valueOf(pNumber) + " " + (pNumber == 1 ? pSingular : pPlural);
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  /**
   * Replaces the five XML special characters with their predefined entities. The builder is
   * created at the first special character and seeded with the text before it, so plain characters
   * are only appended after that point, and input without special characters returns the same
   * instance. Example: "a<b" reaches '<' at index 1, copies "a", adds "&lt;", then appends 'b',
   * giving "a&lt;b".
   */
  public static String escapeXml(String pString) {
    if (pString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    String v;
    StringBuilder sb = null;
    for (int i = 0; i < pString.length(); i++) {
      char c = pString.charAt(i);
      switch (c) {
        case '&':
          v = "&amp;";
          break;
        case '<':
          v = "&lt;";
          break;
        case '>':
          v = "&gt;";
          break;
        case '\'':
          v = "&apos;";
          break;
        case '\"':
          v = "&quot;";
          break;
        default:
          if (sb != null) {
            sb.append(c);
          }
          continue;
      }
      if (sb == null) {
        sb = new StringBuilder();
        sb.append(pString, 0, i);
      }
      sb.append(v);
    }
    v = sb != null ? sb.toString() : pString;
    if (v == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return v;
  }
}
