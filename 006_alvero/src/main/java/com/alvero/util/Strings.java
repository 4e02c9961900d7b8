package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public final class Strings {
  @NotNull
  public static final Charset UTF_8 = StandardCharsets.UTF_8;
  @NotNull
  public static final Charset ASCII = StandardCharsets.US_ASCII;
  public static final char LEFT_ARROW = '\u2190';
  public static final char RIGHT_ARROW = '\u2192';
  public static final String RIGHT_ARROW_IN_SPACES = " " + RIGHT_ARROW + " ";
  public static final char APPROX = '\u2248';
  public static final String APPROX_PREFIX = APPROX + " ";
  public static final char GE = '\u2265';
  public static final String GE_PREFIX = GE + " ";
  public static final char LE = '\u2264';
  public static final char DASH = '\u2014';
  @NotNull
  public static final String DASH_IN_SPACES = " " + DASH + " ";
  public static final char SHORT_DASH = '\u2013'; // N-dash
  @NotNull
  public static final String SHORT_DASH_IN_SPACES = " " + SHORT_DASH + " ";
  public static final char BULLET = '\u2022';
  public static final String MKS = "\u00B5s";

  @NotNull
  public static String replace(@NotNull String text, @NotNull String oldS, @NotNull String newS) {
    if (oldS.isEmpty() || text.length() < oldS.length()) return text;
    StringBuilder newText = null;
    for (int i = 0; i < text.length(); ) {
      int i1 = text.indexOf(oldS, i);
      if (i1 >= 0) {
        if (newText == null) {
          newText = new StringBuilder();
        }
        newText.append(text, i, i1);
        newText.append(newS);
        i = i1 + oldS.length();
      } else {
        if (i == 0) {
          return text;
        } else {
          newText.append(text.substring(i));
          return newText.toString();
        }
      }
    }
    return newText != null ? newText.toString() : "";
  }

  @NotNull
  public static String replaceMultiple(@NotNull String s, @NotNull String... args) {
    if (args.length % 2 != 0) {
      throw new IllegalArgumentException("array length must be even");
    }
    for (int i = 0; i < args.length; ) {
      String old = args[i++];
      String newS = args[i++];
      s = replace(s, old, newS);
    }
    return s;
  }

  @NotNull
  public static String decapitalize(@NotNull String s) {
    StringBuilder b = new StringBuilder(s.length());
    StringTokenizer st = new StringTokenizer(s, " ");
    while (st.hasMoreTokens()) {
      String word = st.nextToken();
      if (b.length() == 0) {
        b.append(word);
      } else {
        b.append(' ');
        if (word.equals("Microsoft") || word.equals("Visual") || word.equals("Studio")) {
          b.append(word);
        } else if (word.length() >= 2 && Character.isUpperCase(word.charAt(0)) && !Character.isUpperCase(word.charAt(1))) {
          b.append(word.toLowerCase());
        } else {
          b.append(word);
        }
      }
    }
    return b.toString();
  }

  private static boolean startsWithIgnoreCase(@NotNull String s, @NotNull String prefix, int start) {
    int len = prefix.length();
    if (s.length() < len) return false;
    for (int i = start, j = 0; --len >= 0; ) {
      if (Character.toLowerCase(s.charAt(i++)) != Character.toLowerCase(prefix.charAt(j++))) return false;
    }
    return true;
  }

  public static boolean startsWithIgnoreCase(@NotNull String s, @NotNull String prefix) {
    return startsWithIgnoreCase(s, prefix, 0);
  }

  public static boolean endsWithIgnoreCase(@NotNull String s, @NotNull String prefix) {
    return startsWithIgnoreCase(s, prefix, s.length() - prefix.length());
  }

  @NotNull
  public static String removeComments(@NotNull String s, @NotNull String commentStart, @NotNull String commentEnd) {
    Asserts.requireNotEmpty(commentStart);
    Asserts.requireNotEmpty(commentEnd);
    Asserts.requireFalse(commentStart.endsWith(commentEnd));
    StringBuilder b = new StringBuilder();
    int length = s.length();
    boolean inComment = false;
    for (int i = 0; i < length; ) {
      if (inComment) {
        if (s.startsWith(commentEnd, i)) {
          inComment = false;
          i += commentEnd.length();
        } else ++i;
      } else {
        if (s.startsWith(commentStart, i)) {
          inComment = true;
          i += commentStart.length();
        } else {
          b.append(s.charAt(i));
          ++i;
        }
      }
    }
    return b.toString();
  }

  @NotNull
  public static String toHex(byte v) {
    return toHex(v, 2);
  }

  @NotNull
  public static String toHex(char v) {
    return toHex(v, 4);
  }

  @NotNull
  public static String toHex(short v) {
    return toHex(v, 4);
  }

  @NotNull
  public static String toHex(int v) {
    return toHex(v, 8);
  }

  @NotNull
  public static String toHex(long v) {
    return toHex(v, 16);
  }

  @NotNull
  public static String toHexCutLeadingZeros(long v) {
    if (v == 0L) return "0";
    final String s = toHex(v);
    int i;
    for (i = 0; i < s.length(); ++i) if (s.charAt(i) != '0') break;
    return s.substring(i);
  }

  @NotNull
  public static String toHexLowerCaseCutLeadingZeros(long v) {
    return (v == 0) ? "0" : Long.toHexString(v);
  }

  @NotNull
  public static String toHex(long value, int digits) {
    final char[] v = new char[digits];
    for (int i = digits - 1; i >= 0; --i) {
      v[i] = DIGITS_HIGH[(int)value & 0xf];
      value >>= 4;
    }
    return new String(v);
  }

  @NotNull
  public static String toHexLowerCase(long value, int digits) {
    final char[] v = new char[digits];
    for (int i = digits - 1; i >= 0; --i) {
      v[i] = DIGITS_LOW[(int)value & 0xf];
      value >>= 4;
    }
    return new String(v);
  }

  private static final ThreadLocal<byte[]> ourUnsignedDecimalBuffer = new ThreadLocal<byte[]>() {
    @NotNull
    protected byte[] createBuffer() {
      return new byte[9];
    }

    @Override
    public byte[] get() {
      final byte[] array = super.get();
      Arrays.fill(array, (byte)0);
      return array;
    }

    @NotNull
    @Override
    protected byte[] initialValue() {
      return createBuffer();
    }
  };

  public static String toUnsignedDecimal(long x) {
    if (x >= 0) return Long.toString(x);
    final byte[] a = ourUnsignedDecimalBuffer.get();
    for (int i = 0; i < 8; ++i) {
      a[a.length - i - 1] = (byte)x;
      x >>= 8;
    }
    final BigInteger value = new BigInteger(a);
    return value.toString();
  }

  private static final char[] DIGITS_HIGH = "0123456789ABCDEF".toCharArray();

  private static final char[] DIGITS_LOW = "0123456789abcdef".toCharArray();

  @NotNull
  public static byte[] getUtf8Bytes(@NotNull String s) {
    return s.getBytes(UTF_8);
  }

  @NotNull
  public static String createUtf8String(@NotNull byte[] bytes) {
    return new String(bytes, UTF_8);
  }

  @NotNull
  public static String notNull(@Nullable String value) {
    return notNull(value, "");
  }

  @NotNull
  public static String notNull(@Nullable String value, @NotNull String defaultValue) {
    return value != null ? value : defaultValue;
  }

  @Nullable
  public static String emptyToNull(@Nullable String str) {
    return str != null && str.isEmpty() ? null : str;
  }

  public static boolean isNullOrEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  @NotNull
  public static String notEmpty(@Nullable String value, @NotNull String defaultValue) {
    Asserts.requireNotEmpty(defaultValue);
    final String v = notNull(value);
    return v.isEmpty() ? defaultValue : v;
  }

  @NotNull
  public static String notNullAndNotEmpty(@Nullable String value, @NotNull String defaultValue) {
    Asserts.requireNotEmpty(defaultValue);
    return (value == null || value.isEmpty()) ? defaultValue : value.trim();
  }

  @NotNull
  public static String limit(@NotNull String text, int n) {
    if (n <= 0) {
      throw new IllegalArgumentException("invalid maxLength: " + n);
    }
    final int cut = text.length() - n;
    if (cut <= 3) return text;
    return text.substring(0, n) + "...";
  }

  @NotNull
  public static String normalizeSpaces(@NotNull String s) {
    final int len = s.length();
    final StringBuilder text = new StringBuilder(len);
    boolean wasSpace = false;
    for (int i = 0; i < len; ++i) {
      char c = s.charAt(i);
      if (c == '\n' || c == ' ') {
        if (!wasSpace) {
          text.append(' ');
          wasSpace = true;
        }
      } else {
        text.append(c);
        wasSpace = false;
      }
    }
    return text.toString();
  }

  @NotNull
  public static String normalizeSpaces2(@NotNull String s) {
    final StringBuilder text = new StringBuilder();
    for (String line : s.split("\n")) {
      final String t = line.trim();
      if (!t.isEmpty()) {
        if (text.length() > 0) {
          text.append(DASH_IN_SPACES);
        }
        text.append(t);
      }
    }
    return text.toString();
  }

  @NotNull
  public static String normalizeMultiLineText(@NotNull String s) {
    s = s.trim();
    if (s.indexOf('\n') == -1) return s;
    final StringBuilder text = new StringBuilder();
    boolean wasEmptyLine = false;
    for (String line : s.split("\n")) {
      if (line.trim().isEmpty()) {
        if (!wasEmptyLine) {
          text.append('\n');
          wasEmptyLine = true;
        }
      } else {
        text.append(line);
        text.append("\n");
        wasEmptyLine = false;
      }
    }
    return text.toString();
  }

  @NotNull
  public static String normalizeEOLs(@NotNull String s) {
    return replace(s, "\r\n", "\n");
  }

  @NotNull
  public static String join(@NotNull String prefix, @NotNull String[] lines, @NotNull String separator, boolean terminate) {
    final StringBuilder text = new StringBuilder();
    final int n = lines.length;
    for (int i = 0; i < n; ++i) {
      final String line = lines[i];
      text.append(prefix);
      text.append(line);
      if (terminate || i < n - 1) {
        text.append(separator);
      }
    }
    return text.toString();
  }

  @NotNull
  public static String join(@NotNull String[] lines, @NotNull String separator, boolean terminate) {
    return join("", lines, separator, terminate);
  }

  @NotNull
  public static String join(@NotNull String prefix, @NotNull List<? extends String> lines, @NotNull String separator, boolean terminate) {
    final StringBuilder text = new StringBuilder();
    final int n = lines.size();
    for (int i = 0; i < n; ++i) {
      final String line = lines.get(i);
      text.append(prefix);
      text.append(line);
      if (terminate || i < n - 1) {
        text.append(separator);
      }
    }
    return text.toString();
  }

  @NotNull
  public static String join(@NotNull List<? extends String> lines, @NotNull String separator, boolean terminate) {
    return join("", lines, separator, terminate);
  }

  @NotNull
  public static String join(@NotNull String[] lines) {
    return join("", lines, "\n", true);
  }

  @NotNull
  public static String prefixLines(@NotNull String prefix, @NotNull String s) {
    return join(prefix, s.split("\n"), "\n", true);
  }

  @NotNull
  public static String getFirstToken(@NotNull String s, @NotNull String delims) {
    if (!s.isEmpty() && !delims.isEmpty()) {
      final int len = delims.length();
      for (int i = 0, sLength = s.length(); i < sLength; i++) {
        char ch = s.charAt(i);
        for (int j = 0; j < len; j++) if (ch == delims.charAt(j)) return s.substring(0, i);
      }
    }
    return s;
  }

  @NotNull
  public static String getFirstToken(@NotNull String s, char delim) {
    if (s.isEmpty()) return s;
    int i = s.indexOf(delim);
    return i < 0 ? s : s.substring(0, i);
  }

  @NotNull
  public static String getLastToken(@NotNull String s, @NotNull String delims) {
    if (!s.isEmpty() && !delims.isEmpty()) {
      final int len = delims.length();
      for (int i = s.length() - 1; i >= 0; --i) {
        char ch = s.charAt(i);
        for (int j = 0; j < len; j++) if (ch == delims.charAt(j)) return s.substring(i + 1);
      }
    }
    return s;
  }

  @NotNull
  public static String getLastToken(@NotNull String s, char delim) {
    if (s.isEmpty()) return s;
    int i = s.lastIndexOf(delim);
    return i < 0 ? s : s.substring(i + 1);
  }

  @NotNull
  public static String cutPrefix(@NotNull String s, @NotNull String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  @NotNull
  public static String cutPostfix(@NotNull String s, @NotNull String postfix) {
    return s.endsWith(postfix) ? s.substring(0, s.length() - postfix.length()) : s;
  }

  @NotNull
  public static String fill(char c, int n) {
    if (n <= 0) return "";
    final char[] v = new char[n];
    Arrays.fill(v, c);
    return new String(v);
  }

  @NotNull
  public static String padPostfix(@NotNull String s, int n, char c) {
    final int length = s.length();
    final int count = n - length;
    if (count <= 0) return s;
    final char[] v = new char[length + count];
    s.getChars(0, length, v, 0);
    Arrays.fill(v, length, length + count, c);
    return new String(v);
  }

  @NotNull
  public static String padPostfix(@NotNull String s, int n) {
    return padPostfix(s, n, ' ');
  }

  @NotNull
  public static String padPrefix(@NotNull String s, int n) {
    final char c = ' ';
    final int length = s.length();
    final int count = n - length;
    if (count <= 0) return s;
    final char[] v = new char[length + count];
    Arrays.fill(v, 0, count, c);
    s.getChars(0, length, v, count);
    return new String(v);
  }

  @NotNull
  public static String trimEnd(@NotNull String s) {
    int i = s.length();
    while (i > 0 && s.charAt(i - 1) <= ' ') --i;
    return s.substring(0, i);
  }

  public static String trim(@NotNull String s, char c) {
    int len = s.length();
    int st = 0;
    while (st < len && s.charAt(st) == c) {
      st++;
    }
    while (st < len && s.charAt(len - 1) == c) {
      len--;
    }
    return s.substring(st, len);
  }

  @NotNull
  public static String countToString(long n, @NotNull String name) {
    return n + " " + name + (n == 1 ? "" : "s");
  }

  @NotNull
  public static String countToString(long n, @NotNull String name, @NotNull String namePlural) {
    return n + " " + (n == 1 ? name : namePlural);
  }

  @NotNull
  public static String quote(@NotNull String s) {
    return "\"" + s + "\"";
  }

  @NotNull
  public static String unquote(@NotNull String s) {
    if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    } else {
      return s;
    }
  }

  @NotNull
  public static String singleQuote(@NotNull String s) {
    return '\'' + s + '\'';
  }

  @NotNull
  public static String quoteIfWithSpaces(@NotNull String s) {
    return s.contains(" ") ? quote(s) : s;
  }

  @NotNull
  public static String escapeJson(@NotNull String s) {
    StringBuilder result = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      char escapedC;
      switch (c) {
        case '"':
        case '\\':
          escapedC = c;
          break;
        case '\n':
          escapedC = 'n';
          break;
        case '\t':
          escapedC = 't';
          break;
        case '\r':
          escapedC = 'r';
          break;
        case '\f':
          escapedC = 'f';
          break;
        case '\b':
          escapedC = 'b';
          break;
        default:
          escapedC = 0;
      }
      if (escapedC != 0) {
        if (result == null) {
          result = new StringBuilder();
          result.append(s, 0, i);
        }
        result.append('\\');
        result.append(escapedC);
      } else if (result != null) {
        result.append(c);
      }
    }
    return result != null ? result.toString() : s;
  }

  @NotNull
  public static String escapeXml(@NotNull String s) {
    return escapeXmlImpl(s, false);
  }

  @NotNull
  public static String escapeHtml(@NotNull String s) {
    return escapeXmlImpl(s, true);
  }

  @NotNull
  private static String escapeXmlImpl(@NotNull String s, boolean html) {
    StringBuilder result = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String replacement;
      switch (c) {
        case '"':
          replacement = "&quot;";
          break;
        case '&':
          replacement = "&amp;";
          break;
        case '\'':
          replacement = "&apos;";
          break;
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        default:
          if (html && c == '\n') {
            replacement = "<br/>";
          } else if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
            replacement = " ";
          } else {
            replacement = null;
          }
      }
      if (replacement != null) {
        if (result == null) {
          result = new StringBuilder();
          result.append(s, 0, i);
        }
        result.append(replacement);
      } else if (result != null) {
        result.append(c);
      }
    }
    return result != null ? result.toString() : s;
  }

  public static boolean isAlphaNumeric(@NotNull String s) {
    for (int i = 0, length = s.length(); i < length; i++) {
      if (!Character.isLetterOrDigit(s.charAt(i))) return false;
    }
    return true;
  }

  public static boolean isValidJavaIdentifier(@NotNull String s) {
    if (s.isEmpty() || s.startsWith(".") || s.endsWith(".") || s.contains("src/main")) return false;
    for (String part : s.split("\\.")) {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) return false;
      for (int i = 1; i < part.length(); ++i) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) return false;
      }
    }
    return true;
  }

  public static boolean isDecimalCandidate(@NotNull String s) {
    final int n = getDecimalPrefixLength(s);
    return n > 0 && n == s.length();
  }

  private static int getDecimalPrefixLength(@NotNull String s) {
    final int len = s.length();
    if (len == 0) return 0;
    char ch0 = s.charAt(0);
    final int i0 = ch0 == '+' || ch0 == '-' ? len < 2 ? 0 : 1 : 0;
    for (int i = i0; i < len; ++i) {
      char ch = s.charAt(i);
      if (ch < '0' || ch > '9') {
        return i;
      }
    }
    return len;
  }

  @Nullable
  public static Integer parseIntPrefix(@NotNull String s) {
    final int n = getDecimalPrefixLength(s);
    return n == 0 ? null : parseInt(s.substring(0, n));
  }

  public static int parseIntPrefix(@NotNull String s, int defaultValue) {
    final Integer n = parseIntPrefix(s);
    return n == null ? defaultValue : n;
  }

  @Nullable
  public static Integer parseInt(@NotNull String s) {
    if (!isDecimalCandidate(s)) return null;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  public static boolean isInt(@NotNull String s) {
    return parseInt(s) != null;
  }

  public static int parseInt(@Nullable String s, int defaultValue) {
    if (s == null) return defaultValue;
    if (!isDecimalCandidate(s)) return defaultValue;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }

  public static Long parseLong(@NotNull String s) {
    if (!isDecimalCandidate(s)) return null;
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  public static long parseLong(@Nullable String s, long defaultValue) {
    if (s == null) return defaultValue;
    if (!isDecimalCandidate(s)) return defaultValue;
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }

  public static Double parseDouble(@Nullable String s) {
    if (s == null) return null;
    if (!isDoubleCandidate(s)) return null;
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  public static boolean isDoubleCandidate(@NotNull String s) {
    final int len = s.length();
    if (len == 0) return false;

    for (int i = 0; i < len; ++i) {
      char ch = s.charAt(i);
      if (!(ch >= '0' && ch <= '9') &&
          !(ch == '.') &&
          !(ch == '+') &&
          !(ch == '-') &&
          !(ch == 'e' || ch == 'E'))
        return false;
    }
    return true;
  }

  public static Number parseNumber(@NotNull String s) {
    final Long n = parseLong(s);
    return n != null ? n : parseDouble(s);
  }

  public static void appendIfNotEmpty(@NotNull StringBuilder b, char c) {
    if (b.length() > 0) b.append(c);
  }

  public static void appendIfNotEmpty(@NotNull StringBuilder b, @NotNull String s) {
    if (b.length() > 0) b.append(s);
  }

  public static void appendSeparated(@NotNull StringBuilder b, @NotNull CharSequence s, char sep) {
    if (s.length() == 0) return;
    Strings.appendIfNotEmpty(b, sep);
    b.append(s);
  }

  public static void appendSeparated(@NotNull StringBuilder b, @NotNull CharSequence s, @NotNull CharSequence sep) {
    if (s.length() == 0) return;
    if (b.length() > 0) b.append(sep);
    b.append(s);
  }

  public static void appendCommaSeparated(@NotNull StringBuilder b, @NotNull CharSequence s) {
    appendSeparated(b, s, ',');
  }

  public static void repeatAppend(@NotNull StringBuilder b, @NotNull CharSequence s, int times) {
    for (int i = 0; i < times; ++i) b.append(s);
  }

  public static void repeatAppend(@NotNull StringBuilder b, char c, int times) {
    for (int i = 0; i < times; ++i) b.append(c);
  }

  public static void pad(@NotNull StringBuilder b, char padChar, int width) {
    while (b.length() < width) b.append(padChar);
  }

  @NotNull
  public static String concatenateWithSeparator(@Nullable String s1, @Nullable String s2, char separator) {
    s1 = notNull(s1);
    s2 = notNull(s2);
    if (s1.isEmpty()) return s2;
    if (s2.isEmpty()) return s1;
    return s1 + separator + s2;
  }

  @NotNull
  public static String concatenateWithComma(@Nullable String s1, @Nullable String s2) {
    return concatenateWithSeparator(s1, s2, ',');
  }

  @NotNull
  public static String concatenateWithSpace(@Nullable String s1, @Nullable String s2) {
    return concatenateWithSeparator(s1, s2, ' ');
  }

  public static boolean greaterOrEqual(@NotNull String s, int value) {
    final Integer parsed = parseInt(s);
    return parsed != null && parsed >= value;
  }

  @NotNull
  public static ArrayList<String> split(@NotNull String text, int n) {
    if (n <= 0) {
      throw new IllegalArgumentException("invalid lineLengthLimit: " + n);
    }
    final int length = text.length();
    int pos = 0;
    final ArrayList<String> result = new ArrayList<String>(length / n + 1);
    for (; ; ) {
      final int charactersToCopy = Math.min(length - pos, n);
      result.add(text.substring(pos, pos + charactersToCopy));
      pos += charactersToCopy;
      if (pos >= length) {
        break;
      }
    }
    return result;
  }

  @Nullable
  public static String sanitize(@Nullable String s) {
    return s != null ? s.replace("\u0000", "") : null;
  }
}
