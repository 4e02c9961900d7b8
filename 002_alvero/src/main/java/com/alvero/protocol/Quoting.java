/*
 * Reversible escaping of strings. Any string with a character outside letters, digits, '.', '/',
 * '-' and '_' becomes a fixed prefix plus the lowercase hex of its UTF-8 bytes, and decodeQuoted
 * reverses this. Plain strings pass through both directions unchanged, and encodeFilePath applies
 * the encoding to an absolute path.
 */
package com.alvero.protocol;

import com.alvero.util.Strings;
import java.io.File;
import java.io.UnsupportedEncodingException;

public final class Quoting {
  public static String decodeQuoted(String s) {
    if (s == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final String prefix = "YJPQUOTED";
    if (!s.startsWith(prefix)) return s;
    final String hex = s.substring(prefix.length());
    // malformed input is returned unchanged
    if (hex.length() % 2 != 0) return s;
    final byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length() / 2; i++) {
      final char c1 = hex.charAt(i * 2);
      final int v1 = hexDigitValue(c1);
      final char c2 = hex.charAt(i * 2 + 1);
      final int v2 = hexDigitValue(c2);
      // A non-hex character also stops decoding and returns the input unchanged; uppercase and
      // lowercase digits are both accepted.
      if (v1 == -1 || v2 == -1) return s;
      // Two digits make one byte: "e9" gives 14*16 + 9 = 233, stored as byte -23.
      bytes[i] = (byte)(v1 * 16 + v2);
    }
    final String result;
    try {
      // The platform must support utf-8, so the catch exists only to handle the checked exception.
      result = new String(bytes, "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  private static int hexDigitValue(char c) {
    int v;
    if (c >= '0' && c <= '9') {
      v = c - '0';
    } else if (c >= 'a' && c <= 'f') {
      v = c - 'a' + 10;
    } else if (c >= 'A' && c <= 'F') {
      v = c - 'A' + 10;
    } else {
      return -1;
    }
    return v;
  }

  public static String encodeQuoted(String s) {
    if (s == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (!needsQuoting(s)) return s;
    final StringBuilder sb = new StringBuilder();
    final byte[] bytes = Strings.toUtf8Bytes(s);
    sb.append("YJPQUOTED");
    for (byte b : bytes) {
      // Masking with 0xFF maps negative bytes to 0..255, and single-digit results get a leading
      // zero, so every byte takes exactly two chars: byte 10 becomes "0a".
      final String h = Integer.toString((int)b & 0xFF, 16);
      if (h.length() == 1) sb.append('0');
      sb.append(h);
    }
    return sb.toString();
  }

  public static String encodeFilePath(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return encodeQuoted(file.getAbsolutePath());
  }

  public static boolean needsQuoting(String s) {
    if (s == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // An empty string has no characters to test, so it needs no quoting and encodeQuoted returns
    // it as is.
    for (int i = 0; i < s.length(); ++i) {
      final char c = s.charAt(i);
      final boolean insideAlphabet = '.' == c || '/' == c || '-' == c || '_' == c
            || 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9';
      if (!insideAlphabet) return true;
    }
    return false;
  }
}
