/*
 * Reversibly encodes strings into a restricted character set: quote leaves a string unchanged when
 * every character is a letter, digit, '.', '/', '-' or '_', and otherwise emits the prefix
 * YJPQUOTED followed by two hex digits per UTF-8 byte. unquote undoes this and returns its input
 * unchanged when the prefix is absent or the hex tail is malformed, so it can be applied to any
 * string. For example "a b" becomes YJPQUOTED612062.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.io.File;

public final class Quoter {
  @NotNull
  public static String unquote(@NotNull String sourceString) {
    if (sourceString == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String result;
    final String PREFIX = "YJPQUOTED";
    if (!sourceString.startsWith(PREFIX)) {
      result = sourceString;
    } else {
      // The tail must hold an even count of hex digits; an empty tail decodes to an empty string.
      CharSequence tail = sourceString.substring(PREFIX.length());
      boolean error = tail.length() % 2 != 0;
      byte[] bytes = null;
      if (!error) {
        bytes = new byte[tail.length() / 2];

        for (int i = 0; i < tail.length() / 2; i++) {
          int a = decodeHexChar(tail.charAt(i * 2));
          int b = decodeHexChar(tail.charAt(i * 2 + 1));
          // A non-hex character anywhere aborts decoding and the whole input is returned as is;
          // hex digits of either case are accepted.
          if (a == -1 || b == -1) {
            error = true;
            break;
          }
          bytes[i] = (byte) (a * 16 + b);
        }
      }
      if (error || bytes == null) {
        result = sourceString;
      } else {
        result = Strings.createUtf8String(bytes);
      }
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Returns 0 to 15 for a hex digit of either case, or -1 as the rejection marker checked by
   * unquote.
   */
  private static int decodeHexChar(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
  }

  public static String quote(@NotNull String stringToBeQuoted) {
    if (stringToBeQuoted == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (containsCharactersToQuote(stringToBeQuoted))
      return quote2(stringToBeQuoted);
    else
      return stringToBeQuoted;
  }

  private static String quote2(String dataToQuote) {
    StringBuilder result = new StringBuilder();

    byte[] bytes = Strings.getUtf8Bytes(dataToQuote);
    result.append("YJPQUOTED");

    for (byte b : bytes) {
      // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as ff;
      // single-digit values get a leading zero, so 10 is written 0a and every byte takes exactly
      // two characters, which unquote relies on.
      int value = b & 0xff;
      String hex = Integer.toString(value, 16);
      if (hex.length() == 1) result.append('0');
      result.append(hex);
    }

    return result.toString();
  }

  @NotNull
  public static String quote(@NotNull File filePathToBeQuoted) {
    String result;
    if (filePathToBeQuoted == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Quotes the absolute path, so a relative File yields a path resolved against the working
    // directory.
    result = quote(filePathToBeQuoted.getAbsolutePath());
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public static boolean containsCharactersToQuote(@NotNull String data) {
    if (data == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if (!(c == '.' || c == '/' || c == '-' || c == '_' ||
              'a' <= c && c <= 'z' ||
              'A' <= c && c <= 'Z' ||
              '0' <= c && c <= '9'))
        return true;
    }
    return false;
  }
}
