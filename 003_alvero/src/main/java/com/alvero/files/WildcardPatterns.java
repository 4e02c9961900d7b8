/*
 * Turns wildcard patterns, where * stands for any run of characters, into Java regular
 * expressions. The resulting Matchers are bound to an empty string, so callers reset them with the
 * text to test. Case-insensitivity is built into the regex per letter, and camel-case mode lets
 * each uppercase letter start a new word. A pattern starting with = is compiled as a raw regex
 * instead.
 */
package com.alvero.files;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Patterns with wildcard symbols (asterisks).
 */
public class WildcardPatterns {
    /**
     * Global switch read at the start of each globToRegex call; when true, camel-case gaps may
     * also cross dots.
     */
    public static boolean includeDots = false;

    @NotNull public static final String specialChars = ".[](){}$^+-|!?\\";
    private static String escapeChar(char ch) {
        StringBuilder sb = new StringBuilder();
        // Characters in specialChars get a backslash and letters and digits stay as they are. Any
        // other character becomes a Unicode escape with a four-digit hex code, so it matches
        // literally.
        if (specialChars.indexOf(ch) != -1) sb.append('\\').append(ch);
        else if (Character.isLetterOrDigit(ch)) sb.append(ch);
        else {
            sb.append("\\u");
            sb.append(StringUtils.toLowerHexPadded(ch, 4));
        }
        return sb.toString();
    }

    private static boolean isAllUpperCase(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A trailing * is allowed, so NPE* counts as all uppercase; an empty string does too.
            if ((Character.isLetter(ch) && Character.isUpperCase(ch)) || (ch == '*' && i == s.length() - 1)) continue;
            return false;
        }
        return true;
    }

    /**
     * Converts a wildcard pattern into a regular expression. The result can be used with the standard
     * {@link java.util.regex} API.
     */
    @NotNull
    public static String globToRegex(@NotNull String globPattern, boolean caseSensitive, boolean camelCase) {
        boolean includeDots = WildcardPatterns.includeDots;
        final StringBuilder result = new StringBuilder();
        // Set when the previous character was *, so a run like ** emits only one .*.
        boolean star = false;
        boolean allUpperCase = isAllUpperCase(globPattern);
        boolean camelCaseUsed = false;
        int camelCaseTermsCount = 0;

        for (int i = 0; i < globPattern.length(); i++) {
            camelCaseUsed = false;
            char ch = globPattern.charAt(i);
            // Letters and digits are matched literally or case-insensitively
            if (Character.isLetterOrDigit(ch)) {
                star = false;
                if (caseSensitive) result.append(ch);
                else {
                    if (camelCase) {
                        // Example: NPE is all uppercase and gives
                        // N[a-zA-Z0-9\$_]*P[a-zA-Z0-9\$_]*E, which matches NullPointerException.
                        // In a mixed pattern such as NuPo, the second term becomes
                        // ([a-zA-Z0-9\$_]*P|p), so skipped characters are allowed only before the
                        // uppercase form.
                        if (Character.isUpperCase(ch)) {
                            if (!allUpperCase) result.append('(');
                            if (i > 0) result.append(includeDots ? "[a-zA-Z0-9\\.\\$_]*" : "[a-zA-Z0-9\\$_]*");
                            result.append(ch);
                            if (!allUpperCase) {
                                result.append('|');
                                result.append(Character.toLowerCase(ch));
                                result.append(')');
                            }
                            camelCaseUsed = true;
                            // The count is tested before it is incremented, so the twelfth
                            // uppercase term ends the regex with .* and the rest of the pattern is
                            // ignored.
                            if (camelCaseTermsCount++ > 10) {
                                result.append(".*");
                                return result.toString();
                            }
                        } else if (Character.isLowerCase(ch)) {
                            result.append('[');
                            result.append(ch);
                            result.append('|');
                            result.append(Character.toUpperCase(ch));
                            result.append(']');
                        } else result.append(ch);
                    } else {
                        result.append('[');
                        final char ch1 = Character.toLowerCase(ch);
                        final char ch2 = Character.toUpperCase(ch);
                        // Characters with no case variant, such as digits, become a one-character
                        // class.
                        if (ch1 != ch2) {
                            result.append(ch1);
                            result.append('|');
                            result.append(ch2);
                        } else result.append(ch);
                        result.append(']');
                    }
                }
            } else if (ch == '*') {
                if (!star) {
                    star = true;
                    result.append(".*");
                }
            } else {
                star = false;
                result.append(escapeChar(ch));
            }
        }
        // After a trailing space or asterisk, a final camel-case term may continue with lowercase letters or digits
        if ((globPattern.endsWith(" ") || star) && camelCaseUsed) result.append("[a-z0-9]*");
        return result.toString();
    }

    /**
     * DOTALL lets .* also match across line terminators in the input.
     */
    public static Matcher compile(@NotNull String regex) {
        return Pattern.compile(regex, Pattern.DOTALL).matcher("");
    }

    // Supports '=<pattern>' syntax for patterns
    @NotNull
    public static Matcher matcher(@NotNull String pattern, boolean caseSensitive, boolean camelCase) {
        // Here case-insensitivity comes from flags, and UNICODE_CASE extends it beyond ASCII. A
        // malformed regex throws PatternSyntaxException.
        if (pattern.startsWith("=")) {
            //noinspection MagicConstant
            return Pattern.compile(pattern.substring(1), Pattern.DOTALL |
                (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)).matcher("");
        } else {
            pattern = StringUtils.trimRepeatedChar(pattern, '*');
            return compile(globToRegex(pattern, caseSensitive, camelCase));
        }
    }

    @NotNull
    public static Matcher nameMatcher(@NotNull String pattern) {
        return matcher(pattern, false, true);
    }

    @NotNull
    public static Matcher caseSensitiveMatcher(@NotNull String pattern) {
        // Unlike matcher, this skips the = syntax and the trimming of repeated asterisks.
        return compile(globToRegex(pattern, true, false));
    }

    @NotNull
    public static Matcher camelCaseMatcher(@NotNull String pattern) {
        return compile(globToRegex(pattern, false, true));
    }
}
