/*
 * Encodes any string that contains characters outside a small safe set as a fixed prefix plus
 * lowercase hex of its UTF-8 bytes, and unquote reverses this. quote returns strings made only of
 * ASCII letters, digits, '.', '/', '-' and '_' unchanged, so unquote must accept unprefixed input
 * and return it as it is.
 */
package com.alvero.files;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class HexQuoting {
    private static final String prefix = "YJPQUOTED";

    /**
     * Returns the input unchanged when the hex part has odd length or contains any non-hex
     * character, so malformed text is never partly decoded. Upper- and lowercase hex digits are
     * both accepted.
     */
    public static @NotNull String unquote(@NotNull String s) {
        if (!s.startsWith(prefix)) return s;
        final String hex = s.substring(prefix.length());
        if ((hex.length() % 2) != 0) return s;

        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            final int b1 = hexDigitValue(hex.charAt(i*2));
            final int b2 = hexDigitValue(hex.charAt(i*2+1));
            if (b1 == -1 || b2 == -1) return s;
            bytes[i] = (byte) (b1 * 16 + b2);
        }

        return StringUtils.fromUtf8Bytes(bytes);
    }

    /**
     * Returns -1 for any character that is not a hex digit, and unquote checks for that value.
     */
    private static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Masking with 0xFF maps negative Java bytes to 0..255, and single-digit values get a leading
     * zero, so "a b" becomes the prefix followed by 612062.
     */
    public static String quote(@NotNull String s) {
        if (!needsQuoting(s)) return s;

        final StringBuilder sb = new StringBuilder();
        for (byte b : StringUtils.getUtf8Bytes(s)) {
            final String hex = Integer.toString(b & 0xFF, 16);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return prefix + sb;
    }

    public static @NotNull String quotePath(@NotNull File p) {
        return quote(p.getAbsolutePath());
    }

    /**
     * An empty string needs no quoting. Any non-ASCII character, such as an accented letter,
     * counts as unsafe.
     */
    public static boolean needsQuoting(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if ((c != '.')
                && (c != '/')
                && (c != '-')
                && (c != '_')
                && (c < 'a' || c > 'z')
                && (c < 'A' || c > 'Z')
                && (c < '0' || c > '9')) {
                return true;
            }
        }
        return false;
    }
}
