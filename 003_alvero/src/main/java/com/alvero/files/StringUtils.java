/*
 * Static string helpers: substring replacement, case-insensitive prefix and suffix tests,
 * fixed-width hex formatting, unsigned decimal formatting, null and empty defaulting, line joining
 * and collapsing, Java and markup escaping, and lenient number parsing. The class holds no
 * instance state. Its only mutable shared data is a per-thread byte buffer used by
 * unsignedLongToString. Helpers are layered: each method that calls a JDK parser first filters its
 * input with isInteger or isNumeric, and the array and list join helpers all end in one of the two
 * joinWithPrefix overloads.
 */
package com.alvero.files;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtils {
  @NotNull public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
  @NotNull public static final Charset US_ASCII_CHARSET = StandardCharsets.US_ASCII;
  public static final char LEFT_ARROW = (char) 0x2190;
  public static final char RIGHT_ARROW = (char) 0x2192;
  public static final String RIGHT_ARROW_SPACED = " \u2192 ";
  public static final char APPROX_SIGN = (char) 0x2248;
  public static final String APPROX_SIGN_SPACED = APPROX_SIGN + " ";
  public static final char GREATER_OR_EQUAL_SIGN = (char) 0x2265;
  public static final String GREATER_OR_EQUAL_SIGN_SPACED = GREATER_OR_EQUAL_SIGN + " ";
  public static final char LESS_OR_EQUAL_SIGN = (char) 0x2264;
  public static final char EM_DASH = (char) 0x2014;
  @NotNull public static final String EM_DASH_SPACED = " " + EM_DASH + " ";
  public static final char EN_DASH = (char) 0x2013;
  @NotNull public static final String EN_DASH_SPACED = " " + EN_DASH + " ";
  public static final char BULLET = (char) 0x2022;
  public static final String MICROSECONDS_UNIT = "\u00B5s";

  @NotNull
  public static String replace(@NotNull String text, @NotNull String from, @NotNull String to) {
    // An empty pattern would match at every index and never advance, so it returns the input
    // unchanged. A text shorter than the pattern cannot contain it either.
    int fromLength = from.length();
    if (fromLength == 0 || text.length() < fromLength) {
      return text;
    }

    // The builder is created only at the first match, so text with no match comes back as the same
    // instance with no copy made. Example: replace("aXbXc", "X", "--") gives "a--b--c".
    @Nullable StringBuilder tmp = null;
    int i = 0;
    while (i < text.length()) {
      int occurrenceIndex = text.indexOf(from, i);
      if (occurrenceIndex < 0) {
        // Being at index 0 with no match means nothing was replaced at all. Past index 0, tmp must
        // already hold the earlier segments, so only the tail after the last match is left to
        // copy.
        if (i == 0) {
          return text;
        }
        assert tmp != null;
        tmp.append(text.substring(i));
        break;
      }

      if (tmp == null) {
        tmp = new StringBuilder();
      }
      tmp.append(text, i, occurrenceIndex);
      tmp.append(to);
      // Scanning resumes after the whole match, so matches never overlap: replacing "aa" in "aaa"
      // yields one replacement plus a trailing "a".
      i = occurrenceIndex + fromLength;
    }
    return tmp != null ? tmp.toString() : "";
  }

  @NotNull
  public static String replaceAllPairs(@NotNull String text, @NotNull String... pairs) {
    // Arguments are read as from/to pairs, so an odd count leaves a dangling pattern and is
    // rejected.
    if (pairs.length % 2 != 0) {
      throw new IllegalArgumentException("array length must be even");
    }
    @NotNull String result = text;
    // Replacements run in sequence over the running result, so later pairs also see text produced
    // by earlier ones. Example: ("ab", "a", "b", "b", "c") first gives "bb", then "cc".
    for (int i = 0; i < pairs.length; ) {
      @NotNull String from = pairs[i++];
      @NotNull String to = pairs[i++];
      result = replace(result, from, to);
    }
    return result;
  }

  @NotNull
  public static String formatProductName(@NotNull String name) {
    // The first space-separated word is kept as is. Each later word is lowercased unless it is one
    // of three fixed words, is shorter than two chars, does not start uppercase, or has an
    // uppercase second char. Example: "Open XML File" becomes "Open XML file". Runs of spaces
    // collapse to one, because the tokenizer skips empty tokens.
    @NotNull StringBuilder formatted = new StringBuilder(name.length());
    @NotNull StringTokenizer nameTokenizer = new StringTokenizer(name, " ");
    while (nameTokenizer.hasMoreTokens()) {
      @NotNull String component = nameTokenizer.nextToken();
      if (formatted.length() == 0) {
        formatted.append(component); // Don't convert the very first word
        continue;
      }

      formatted.append(' ');

      // Don't convert acronyms
      if (component.equals("Microsoft") || component.equals("Visual") || component.equals("Studio") ||
          component.length() < 2 || !Character.isUpperCase(component.charAt(0)) || Character.isUpperCase(component.charAt(1))) {
        formatted.append(component);
        continue;
      }

      formatted.append(component.toLowerCase());
    }
    return formatted.toString();
  }

  private static boolean regionMatchesIgnoreCase(@NotNull String string, @NotNull String prefix, int start) {
    int count = prefix.length();
    // Only the overall length is checked, not start + count, so callers must pass a start that
    // leaves room for the whole prefix. The two public callers pass 0 or length minus suffix
    // length.
    if (string.length() < count) return false;

    int i = start, j = 0;
    while (--count >= 0) {
      if (Character.toLowerCase(string.charAt(i++)) != Character.toLowerCase(prefix.charAt(j++))) {
        return false;
      }
    }
    return true;
  }

  public static boolean startsWithIgnoreCase(@NotNull String string, @NotNull String prefix) {
    return regionMatchesIgnoreCase(string, prefix, 0);
  }


  public static boolean endsWithIgnoreCase(@NotNull String string, @NotNull String suffix) {
    // A suffix longer than the string gives a negative start, but the length check in
    // regionMatchesIgnoreCase returns false before any char is read.
    return regionMatchesIgnoreCase(string, suffix, string.length() - suffix.length());
  }

  @NotNull
  public static String removeBetween(@NotNull String str, @NotNull String from, @NotNull String to) {
    // Empty markers, and a from marker that ends with to, are sent to Assertions.fail before any
    // scanning.
    if (from.isEmpty()) {
      Assertions.fail();
    }
    if (to.isEmpty()) {
      Assertions.fail();
    }
    if (from.endsWith(to)) {
      Assertions.fail();
    }
    @NotNull StringBuilder sb = new StringBuilder();
    int len = str.length();
    boolean inside = false;
    // Two-state scan: outside a section, chars are copied until from is seen; inside, chars are
    // dropped until to is seen. Sections do not nest, and an unclosed from drops everything to the
    // end. Example: ("a<!--x-->b", "<!--", "-->") gives "ab".
    for (int i = 0; i < len; ) {
      if (!inside) {
        if (str.startsWith(from, i)) {
          inside = true;
          i += from.length();
        } else {
          sb.append(str.charAt(i++));
        }
      } else {
        if (str.startsWith(to, i)) {
          inside = false;
          i += to.length();
        } else {
          i++;
        }
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String byteToHex(byte b) {
    // Only the low nibbles are taken, so sign extension of a negative byte does not matter: (byte)
    // -1 gives "FF".
    return toUpperHexPadded(b, 2);
  }

  @NotNull
  public static String charToHex(char c) {
    return toUpperHexPadded(c, 4);
  }

  @NotNull
  public static String shortToHex(short s) {
    return toUpperHexPadded(s, 4);
  }

  @NotNull
  public static String intToHex(int i) {
    // Example: 255 gives "000000FF".
    return toUpperHexPadded(i, 8);
  }

  @NotNull
  public static String longToHex(long l) {
    return toUpperHexPadded(l, 16);
  }

  @NotNull
  public static String longToHexTrimmed(long l) {
    // Zero is handled first, because stripping all leading '0' chars from "0000000000000000" would
    // leave an empty string.
    if (l == 0) {
      return "0";
    }

    // Starts from the fixed 16-digit uppercase form and strips leading zeros: 255 gives "FF".
    // Unlike longToHexString, the digits stay uppercase.
    @NotNull String padded = longToHex(l);

    int firstNonZero = 0;
    while (firstNonZero < padded.length() && padded.charAt(firstNonZero) == '0') {
      firstNonZero++;
    }

    return padded.substring(firstNonZero);
  }

  @NotNull
  public static String longToHexString(long l) {
    if (l == 0) {
      return "0";
    } else {
      // Long.toHexString gives lowercase digits with no padding and reads the value as unsigned,
      // so -1 gives sixteen 'f' chars.
      return Long.toHexString(l);
    }
  }

  @NotNull
  public static String toUpperHexPadded(long l, int nibbles) {
    // Fills the buffer from the right, one nibble per slot, using a signed shift. Higher bits
    // beyond the requested width are dropped silently: toUpperHexPadded(0x1234, 2) gives "34".
    char[] buf = new char[nibbles];
    for (int i = nibbles - 1; i >= 0; i--) {
      buf[i] = UPPER_HEX_DIGITS[(int) l & 0xF];
      l >>= 4;
    }
    return new String(buf);
  }

  @NotNull
  public static String toLowerHexPadded(long l, int nibbles) {
    char[] buf = new char[nibbles];
    for (int i = nibbles - 1; i >= 0; i--) {
      // Same right-to-left nibble fill as the uppercase variant, differing only in the digit
      // table.
      buf[i] = LOWER_HEX_DIGITS[(int) l & 0xF];
      l >>= 4;
    }
    return new String(buf);
  }

  /**
   * Lookup tables indexed by a nibble value in 0..15.
   */
  private static final char[] UPPER_HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  private static final char[] LOWER_HEX_DIGITS = "0123456789abcdef".toCharArray();

  /**
   * Like {@link Long#toString()}, but treats the parameter as unsigned.
   */
  public static String unsignedLongToString(long u) {
    if (u >= 0) {
      return Long.toString(u);
    } else {
      // The per-thread buffer has 9 bytes and comes back zeroed. The loop writes the 8 value bytes
      // big-endian into indices 1..8, so byte 0 stays zero. That keeps the BigInteger positive: -1
      // becomes 00 FF FF FF FF FF FF FF FF, i.e. 18446744073709551615.
      byte[] bytes = bufferHolder.get();
      long u2 = u;
      for (int i = 0; i < 8; i++) {
        bytes[bytes.length - i - 1] = (byte) u2;
        u2 = u2 >> 8;
      }
      return new BigInteger(bytes).toString();
    }
  }

  /**
   * One 9-byte buffer per thread avoids an allocation per call without sharing the array across
   * threads. The get override zeroes the array on every access, so no bytes from an earlier call
   * can leak into the next one.
   */
  private static final ThreadLocal<byte[]> bufferHolder = new ThreadLocal<byte[]>() {
    @NotNull
    @Override
    protected byte[] initialValue() {
      return createBuffer();
    }

    @Override
    public byte[] get() {
      byte[] buf = super.get();
      Arrays.fill(buf, (byte) 0);
      return buf;
    }

    @NotNull
    protected byte[] createBuffer() {
      return new byte[9];
    }
  };

  @NotNull
  public static byte[] getUtf8Bytes(@NotNull String s) {
    return s.getBytes(UTF8_CHARSET);
  }

  @NotNull
  public static String fromUtf8Bytes(@NotNull byte[] bytes) {
    return new String(bytes, UTF8_CHARSET);
  }

  @NotNull
  public static String nullToEmpty(@Nullable String s) {
    return defaultIfNull(s, "");
  }

  @NotNull
  public static String defaultIfNull(@Nullable String s, @NotNull String defaultValue) {
    return s != null ? s : defaultValue;
  }

  @Nullable
  public static String emptyToNull(@Nullable String s) {
    // Only the exact empty string maps to null; whitespace-only text passes through unchanged.
    return s != null && s.isEmpty() ? null : s;
  }

  public static boolean isNullOrEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  @NotNull
  public static String defaultIfEmpty(@Nullable String s, @NotNull String defaultValue) {
    // An empty default is sent to Assertions.fail, since an empty default would let the result
    // still be empty.
    if (defaultValue.isEmpty()) {
      Assertions.fail();
    }
    String value = nullToEmpty(s);
    return value.isEmpty() ? defaultValue : value;
  }

  @NotNull
  public static String trimToDefault(@Nullable String value, @NotNull String defaultValue) {
    if (defaultValue.isEmpty()) {
      Assertions.fail();
    }
    // Only a null or empty input selects the default. A whitespace-only value is trimmed to "" and
    // returned, not replaced.
    return value != null && !value.isEmpty() ? value.trim() : defaultValue;
  }

  @NotNull
  public static String truncateWithEllipsis(@NotNull String value, int maxLength) {
    if (maxLength <= 0) throw new IllegalArgumentException("invalid maxLength: " + maxLength);

    // Truncation happens only when more than three chars would be cut. Example: "abcdefgh" with
    // maxLength 5 is returned whole (8 - 5 = 3), while maxLength 4 gives "abcd...". The result can
    // therefore be up to maxLength + 3 chars long.
    if (value.length() - maxLength <= 3) {
      return value; // Not much sense to replace 1, 2 or 3 characters by "..."
    } else {
      return value.substring(0, maxLength) + "...";
    }
  }

  @NotNull
  public static String collapseSpaces(@NotNull String text) {
    int length = text.length();
    @NotNull StringBuilder sb = new StringBuilder(length);
    boolean prevWasSpace = false;
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      // Only spaces and '\n' count as breaks; tabs and '\r' are copied as is. Each run of spaces
      // and newlines becomes one space: "a \n  b" gives "a b". Leading and trailing runs are kept
      // as a single space rather than removed.
      if (c != '\n' && c != ' ') {
        sb.append(c);
        prevWasSpace = false;
      } else if (!prevWasSpace) {
        sb.append(' ');
        prevWasSpace = true;
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String joinTrimmedLines(@NotNull String text) {
    @NotNull StringBuilder sb = new StringBuilder();
    // Lines are trimmed and empty ones skipped, so "  x \n\n y" gives "x — y" (em dash with
    // spaces).
    for (String line : text.split("\n")) {
      String t = line.trim();
      if (!t.isEmpty()) {
        if (sb.length() > 0) {
          sb.append(EM_DASH_SPACED);
        }
        sb.append(t);
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String collapseBlankLines(@NotNull String text) {
    @NotNull String t = text.trim();

    // Text that trims to a single line is returned with no trailing newline. Multi-line text
    // instead gets a '\n' after every kept line.
    if (t.indexOf('\n') == -1) {
      return t;
    } else {
      @NotNull StringBuilder r = new StringBuilder();
      boolean prevLineIsBlank = false;
      // Each run of blank lines (including whitespace-only ones) shrinks to one empty line.
      // Example: "a\n\n\nb" gives "a\n\nb\n".
      for (String line : t.split("\n")) {
        boolean blankLine = line.trim().isEmpty();
        if (blankLine) {
          if (!prevLineIsBlank) {
            r.append('\n');
          }
          prevLineIsBlank = true;
        } else {
          r.append(line).append("\n");
          prevLineIsBlank = false;
        }
      }
      return r.toString();
    }
  }

  @NotNull
  public static String normalizeNewlines(@NotNull String text) {
    // Only CRLF pairs are rewritten; a lone '\r' stays.
    return replace(text, "\r\n", "\n");
  }

  @NotNull
  public static String joinWithPrefix(@NotNull String prefix, @NotNull String[] lines, @NotNull String sep, boolean sepAfterLast) {
    @NotNull StringBuilder sb = new StringBuilder();
    int numLines = lines.length;
    // The separator goes between items, and after the last item too when sepAfterLast is set. An
    // empty array yields "".
    for (int i = 0; i < numLines; i++) {
      String line = lines[i];
      sb.append(prefix).append(line);
      if (sepAfterLast || i < numLines - 1) {
        sb.append(sep);
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String joinArray(@NotNull String[] lines, @NotNull String sep, boolean sepAfterLast) {
    return joinWithPrefix("", lines, sep, sepAfterLast);
  }

  @NotNull
  public static String joinWithPrefix(@NotNull String prefix, @NotNull List<? extends String> lines, @NotNull String sep, boolean sepAfterLast) {
    @NotNull StringBuilder sb = new StringBuilder();
    int numLines = lines.size();
    // Same layout as the array overload; lists are accessed by index, so the caller's list should
    // support cheap get.
    for (int i = 0; i < numLines; i++) {
      String line = lines.get(i);
      sb.append(prefix).append(line);
      if (sepAfterLast || i < numLines - 1) {
        sb.append(sep);
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String joinList(@NotNull List<? extends String> lines, @NotNull String sep, boolean sepAfterLast) {
    return joinWithPrefix("", lines, sep, sepAfterLast);
  }

  @NotNull
  public static String joinLines(@NotNull String[] lines) {
    return joinWithPrefix("", lines, "\n", true);
  }

  @NotNull
  public static String prefixLines(@NotNull String prefix, @NotNull String text) {
    // String.split drops trailing empty strings, so trailing newlines in text are not kept as
    // prefixed empty lines. Example: ("> ", "x\ny\n") gives "> x\n> y\n".
    return joinWithPrefix(prefix, text.split("\n"), "\n", true);
  }

  @NotNull
  public static String substringBeforeAny(@NotNull String value, @NotNull String delimiters) {
    if (value.isEmpty() || delimiters.isEmpty()) {
      return value;
    }
    int delimiterCount = delimiters.length();
    int limit = value.length();

    // Stops at the first char that equals any of the delimiter chars. Example: ("a/b.c", "/.")
    // gives "a". With no delimiter present, the whole value is returned.
    for (int i = 0; i < limit; i++) {
      char c = value.charAt(i);
      for (int j = 0; j < delimiterCount; j++) {
        if (c == delimiters.charAt(j)) {
          return value.substring(0, i);
        }
      }
    }
    return value;
  }

  @NotNull
  public static String substringBefore(@NotNull String value, char c) {
    if (value.isEmpty()) {
      return value;
    }
    int pos = value.indexOf(c);
    return pos < 0 ? value : value.substring(0, pos);
  }

  @NotNull
  public static String substringAfterLastAny(@NotNull String value, @NotNull String delimiters) {
    if (value.isEmpty() || delimiters.isEmpty()) {
      return value;
    }
    int delimiterCount = delimiters.length();
    // Scans from the end for any of the delimiter chars. Example: ("a/b.c", "/.") gives "c". A
    // delimiter in the last position yields "".
    for (int i = value.length() - 1; i >= 0; i--) {
      char c = value.charAt(i);
      for (int j = 0; j < delimiterCount; j++) {
        if (c == delimiters.charAt(j)) {
          return value.substring(i + 1);
        }
      }
    }
    return value;
  }

  @NotNull
  public static String substringAfterLast(@NotNull String value, char c) {
    if (value.isEmpty()) {
      return value;
    }
    int pos = value.lastIndexOf(c);
    return pos < 0 ? value : value.substring(pos + 1);
  }

  @NotNull
  public static String removePrefix(@NotNull String text, @NotNull String prefix) {
    return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
  }

  @NotNull
  public static String removeSuffix(@NotNull String text, @NotNull String suffix) {
    return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
  }

  @NotNull
  public static String repeatChar(char c, int times) {
    // A new char array is zero-filled, so replacing '\0' turns it into times copies of c. Zero or
    // negative counts give "".
    return times <= 0 ? "" : new String(new char[times]).replace('\0', c);
  }

  @NotNull
  public static String padEndWithChar(@NotNull String str, int size, char padChar) {
    int len = str.length();
    int pads = size - len;
    // Strings already at or past size are returned unchanged, never cut.
    if (pads <= 0) return str;
    char[] c = new char[len + pads];
    str.getChars(0, len, c, 0);
    Arrays.fill(c, len, len + pads, padChar);
    return new String(c);
  }

  @NotNull
  public static String padEndWithSpaces(@NotNull String str, int size) {
    return padEndWithChar(str, size, ' ');
  }

  @NotNull
  public static String padStartWithSpaces(@NotNull String str, int size) {
    int len = str.length();
    int pads = size - len;
    if (pads <= 0) return str;
    char[] c = new char[len + pads];
    // Leading pads are filled first, then the text is copied in behind them: ("7", 3) gives "  7".
    Arrays.fill(c, 0, pads, ' ');
    str.getChars(0, len, c, pads);
    return new String(c);
  }

  @NotNull
  public static String trimTrailingWhitespace(@NotNull String text) {
    int last = text.length();
    // Every char at or below ' ' counts as whitespace, control chars included.
    while (last > 0 && text.charAt(last - 1) <= ' ') {
      last--;
    }
    return text.substring(0, last);
  }

  public static String trimRepeatedChar(@NotNull String text, char ch) {
    int start = 0, end = text.length();
    // Trims ch from both ends, not just one copy of it. Example: ("--a--", '-') gives "a". A text
    // made only of ch yields "".
    while (start < end && text.charAt(start) == ch) {
      start++;
    }
    while (start < end && text.charAt(end - 1) == ch) {
      end--;
    }
    return text.substring(start, end);
  }

  @NotNull
  public static String pluralize(final long n, @NotNull final String noun) {
    // Only exactly 1 takes the singular: 0 gives "0 files", and -1 gives "-1 files".
    return n + " " + noun + (n == 1 ? "" : "s");
  }

  @NotNull
  public static String countWithNoun(final long n, @NotNull final String noun1, @NotNull String noun2) {
    return n + " " + (n == 1 ? noun1 : noun2);
  }

  @NotNull
  public static String quote(@NotNull String s) {
    return '"' + s + '"';
  }

  @NotNull
  public static String unquote(@NotNull String s) {
    // Requires length above 1, so a lone quote char is not treated as an empty quoted string.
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
  public static String quoteIfSpaced(@NotNull String text) {
    // Only the space char triggers quoting; tabs and other whitespace do not. Quotes already
    // inside the text are not escaped.
    if (text.contains(" ")) {
      return quote(text);
    } else {
      return text;
    }
  }

  @NotNull
  public static String escapeJavaString(@NotNull String s) {
    // Escapes only the seven chars listed in the switch below; other control chars pass through as
    // raw chars. The builder is created lazily, copying the prefix before the first escape, so
    // input needing no escape is returned as the same instance.
    @Nullable StringBuilder buf = null;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      int escapeCode = 0;
      switch (ch) {
        case '"':
          escapeCode = '"';
          break;
        case '\\':
          escapeCode = '\\';
          break;
        case '\b':
          escapeCode = 'b';
          break;
        case '\f':
          escapeCode = 'f';
          break;
        case '\n':
          escapeCode = 'n';
          break;
        case '\r':
          escapeCode = 'r';
          break;
        case '\t':
          escapeCode = 't';
          break;
        default:
          break;
      }

      if (escapeCode != 0) {
        if (buf == null) {
          buf = new StringBuilder();
          buf.append(s, 0, i);
        }
        buf.append('\\');
        buf.append((char) escapeCode);
      } else if (buf != null) {
        buf.append(ch);
      }
    }
    return buf != null ? buf.toString() : s;
  }

  @NotNull
  public static String escapeXml(@NotNull String text) {
    return escapeMarkup(text, false);
  }

  @NotNull
  public static String escapeHtml(@NotNull String s) {
    return escapeMarkup(s, true);
  }

  @NotNull
  private static String escapeMarkup(@NotNull String s, boolean html) {
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      @Nullable String entity;
      switch (c) {
        case '<': {
          entity = "&lt;";
          break;
        }
        case '>': {
          entity = "&gt;";
          break;
        }
        case '&': {
          entity = "&amp;";
          break;
        }
        case '"': {
          entity = "&quot;";
          break;
        }
        case '\'': {
          entity = "&apos;";
          break;
        }
        default: {
          // In HTML mode a newline becomes a line-break tag. In both modes, control chars below 32
          // other than tab, LF and CR become a space. Example: escapeHtml("a<b\nc") gives
          // "a&lt;b<br/>c".
          if (html && c == '\n') {
            entity = "<br/>"; // XHTML mode
          } else if (c < 32 && c != '\t' && c != '\n' && c != '\r') {
            entity = " ";
          } else {
            // Ordinary chars are copied only once a builder exists; before the first entity the
            // prefix is copied in bulk when the builder is made.
            if (sb != null) {
              sb.append(c);
            }
            continue;
          }
        }
      }

      if (sb == null) {
        sb = new StringBuilder();
        sb.append(s, 0, i);
      }
      sb.append(entity);
    }
    return sb != null ? sb.toString() : s;
  }

  public static boolean isAlphanumeric(@NotNull String text) {
    // An empty string has no failing char, so it passes. Letters and digits are judged by Unicode,
    // not ASCII only.
    int length = text.length();
    for (int i = 0; i < length; i++) {
      if (!Character.isLetterOrDigit(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isJavaQualifiedName(@NotNull String id) {
    // A leading or trailing dot would give an empty segment. The "src/main" check also rejects any
    // value that contains that text.
    if (id.isEmpty() ||
        id.startsWith(".") ||
        id.endsWith(".") ||
        id.contains("src/main")) { // dumb validation
      return false;
    }

    // Each dot-separated part must be a Java identifier: "java.util.List" passes, while "a..b" and
    // "x.1y" fail.
    for (String part : id.split("\\.")) {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean isInteger(@NotNull String str) {
    int n = integerPrefixLength(str);
    // The prefix must cover the whole string: "-12" passes, "-12a" and "+" fail.
    return n > 0 && n == str.length();
  }

  private static int integerPrefixLength(@NotNull String str) {
    int length = str.length();
    if (length == 0) {
      return 0;
    }

    int i;
    char first = str.charAt(0);
    // An optional leading sign is allowed, but a bare sign gives 0. Note that "-x" returns 1 (just
    // the sign), so callers must check the digits themselves.
    if (first == '+' || first == '-') {
      if (length < 2) {
        return 0;
      }
      i = 1;
    } else {
      i = 0;
    }
    for (; i < length; i++) {
      char ch = str.charAt(i);
      if (!(ch >= '0' && ch <= '9')) {
        return i;
      }
    }
    return length;
  }

  @Nullable
  public static Integer parseLeadingInt(@NotNull String s) {
    // Takes the sign-and-digit prefix, e.g. "42px" gives 42. A prefix that is just a sign, like
    // "-" from "-x", then fails isInteger inside parseIntOrNull and yields null.
    int n = integerPrefixLength(s);
    if (n == 0) {
      return null;
    }
    return parseIntOrNull(s.substring(0, n));
  }

  public static int parseIntOrDefault(@NotNull String s, int defaultValue) {
    // Falls back to the default both for no leading digits and for a prefix that overflows int.
    Integer i = parseLeadingInt(s);
    return i == null ? defaultValue : i;
  }

  @Nullable
  public static Integer parseIntOrNull(@NotNull String str) {
    // isInteger filters out any non-digit input, so the catch below is only reached by digit
    // strings outside the int range, e.g. "99999999999".
    if (!isInteger(str)) {
      return null;
    }

    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static boolean isParsableInt(@NotNull String str) {
    return parseIntOrNull(str) != null;
  }

  public static int parseIntOr(@Nullable String str, int defaultValue) {
    // Null-tolerant variant that returns a primitive, with the same filtering and overflow
    // fallback as parseIntOrNull.
    if (str == null || !isInteger(str)) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static Long parseLongOrNull(@NotNull String str) {
    // Same filter as the int variant; values beyond the long range fall to the catch and give
    // null.
    if (!isInteger(str)) {
      return null;
    }

    try {
      return Long.parseLong(str);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static long parseLongOr(@Nullable String str, long defaultValue) {
    if (str == null || !isInteger(str)) {
      return defaultValue;
    }

    try {
      return Long.parseLong(str);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static Double parseDoubleOrNull(@Nullable String str) {
    if (str == null) {
      return null;
    }

    // This is a char-set check only, so "1e5" and "-.5" reach Double.parseDouble, while "NaN",
    // "Infinity" and hex forms are rejected. Strings such as "+-" pass the filter, and the
    // parser's exception then yields null.
    if (!isNumeric(str)) {
      return null;
    }

    try {
      return Double.parseDouble(str);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  // Only checks that every character may occur in a number
  public static boolean isNumeric(@NotNull String str) {
    int length = str.length();
    if (length == 0) {
      return false;
    }

    for (int i = 0; i < length; i++) {
      char c = str.charAt(i);
      switch (c) {
        case '+':
        case '-':
        case 'e':
        case 'E':
        case '.':
          break;
        default:
          if (!(c >= '0' && c <= '9')) {
            return false;
          } else {
            break;
          }
      }
    }
    return true;
  }

  public static Number parseNumber(@NotNull String value) {
    // The long path is tried first, so "12" gives a Long and "1.5" gives a Double. A digit string
    // too big for long fails the long parse and comes back as a Double: "99999999999999999999"
    // gives 1.0E20. Input that neither parser accepts gives null.
    Long l = parseLongOrNull(value);
    if (l != null) {
      return l;
    } else {
      return parseDoubleOrNull(value);
    }
  }

  public static void appendCharIfNotEmpty(@NotNull StringBuilder b, char c) {
    // The builder being non-empty is what decides whether a separator is needed before the next
    // item.
    if (b.length() > 0) {
      b.append(c);
    }
  }

  public static void appendStringIfNotEmpty(@NotNull StringBuilder b, @NotNull String s) {
    if (b.length() > 0) {
      b.append(s);
    }
  }

  public static void appendWithSeparator(@NotNull StringBuilder b, @NotNull CharSequence text, char separator) {
    // Empty text adds nothing, not even the separator. So appendWithComma on "a" with "b" gives
    // "a,b", and then with "" it leaves "a,b".
    if (text.length() > 0) {
      appendCharIfNotEmpty(b, separator);
      b.append(text);
    }
  }

  public static void appendWithSeparator(@NotNull StringBuilder b, @NotNull CharSequence text, @NotNull CharSequence separator) {
    if (text.length() > 0) {
      if (b.length() > 0) {
        b.append(separator);
      }
      b.append(text);
    }
  }

  public static void appendWithComma(@NotNull StringBuilder b, @NotNull CharSequence text) {
    appendWithSeparator(b, text, ',');
  }

  public static void appendRepeated(@NotNull StringBuilder b, @NotNull CharSequence s, int times) {
    // Zero or negative counts append nothing.
    for (int i = 0; i < times; i++) {
      b.append(s);
    }
  }

  public static void appendRepeatedChar(@NotNull StringBuilder b, char s, int times) {
    for (int i = 0; i < times; i++) {
      b.append(s);
    }
  }

  public static void padBuilderEnd(@NotNull StringBuilder b, char s, int minLength) {
    // Appends until the length reaches minLength; a builder already that long is left as is.
    while (b.length() < minLength) {
      b.append(s);
    }
  }

  @NotNull
  public static String joinNonEmpty(@Nullable String a, @Nullable String b, char sep) {
    String sa = nullToEmpty(a);
    String sb = nullToEmpty(b);
    // Null counts as empty, and the separator appears only when both sides are non-empty: (null,
    // "b", ',') gives "b".
    if (sa.isEmpty()) {
      return sb;
    } else if (sb.isEmpty()) {
      return sa;
    } else {
      return sa + sep + sb;
    }
  }

  @NotNull
  public static String joinWithComma(@Nullable String sa, @Nullable String sb) {
    return joinNonEmpty(sa, sb, ',');
  }

  @NotNull
  public static String joinWithSpace(@Nullable String sa, @Nullable String sb) {
    return joinNonEmpty(sa, sb, ' ');
  }

  public static boolean isIntAtLeast(@NotNull String text, int min) {
    Integer value = parseIntOrNull(text);
    // Text that is not a plain integer, or that overflows int, counts as failing the bound.
    return value != null && value >= min;
  }

  @NotNull
  public static ArrayList<String> splitByLength(@NotNull String text, int lineLengthLimit) {
    if (lineLengthLimit <= 0) throw new IllegalArgumentException("invalid lineLengthLimit: " + lineLengthLimit);
    int fullLength = text.length();
    // The do-while always adds at least one element, so empty text yields a list holding one "".
    // Example: ("abcde", 2) gives ["ab", "cd", "e"].
    @NotNull ArrayList<String> lines = new ArrayList<>(fullLength / lineLengthLimit + 1);
    int i = 0;
    do {
      int lineLength = Math.min(fullLength - i, lineLengthLimit);
      lines.add(text.substring(i, i + lineLength));
      i += lineLength;
    } while (i < fullLength);
    return lines;
  }

  @NotNull
  public static String requireNonEmpty(@Nullable String s) {
    // Null and "" both throw; whitespace-only strings are accepted.
    if (isNullOrEmpty(s)) {
      throw new IllegalArgumentException();
    }
    return s;
  }

  @NotNull
  public static String requireNonEmptyWithMessage(@Nullable String s, @NotNull String message) {
    // Same check as requireNonEmpty, but the exception carries the caller's message.
    if (isNullOrEmpty(s)) {
      throw new IllegalArgumentException(message);
    }
    return s;
  }
}
