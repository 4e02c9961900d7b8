/*
 * Turns glob patterns into java.util.regex matchers. toRegex walks the pattern once: it maps
 * letters and digits according to the case and camel-case options, collapses runs of '*' into one
 * ".*", and escapes every other character through escapeChar. isAcronym decides whether capitals
 * may also match lower case. compileAuto chooses between a raw regex after a leading '=' and a
 * converted glob. The compile helpers return a Matcher bound to an empty string, so callers must
 * reset it with their input.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobRegex {

    @NotNull
    public static final String SPECIAL_CHARS = ".[](){}$^+-|!?\\";

    private static String escapeChar(char c) {
        StringBuilder buf = new StringBuilder();
        if (SPECIAL_CHARS.indexOf(c) != -1) {
            buf.append('\\').append(c);
        } else if (Character.isLetterOrDigit(c)) {
            buf.append(c);
        } else {
            buf.append("\\u").append(Strings.toHex(c, 4));
        }
        return buf.toString();
    }

    /**
     * True when every character is an upper-case letter, with a single '*' allowed only as the
     * last character. "NPE" and "NPE*" qualify, while "Npe" and "N*P" do not. An empty string also
     * qualifies.
     */
    private static boolean isAcronym(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) && Character.isUpperCase(c)) {
                // letter
            } else if (c == '*' && i == s.length() - 1) {
                // trailing '*'
            } else {
                return false;
            }
        }
        return true;
    }

    @NotNull
    public static String toRegex(@NotNull String glob, boolean caseSensitive, boolean camelCase) {
        StringBuilder buf = new StringBuilder();
        // For an acronym, capitals are emitted without the lower-case alternative, so "FB" becomes
        // F[a-zA-Z0-9\$_]*B and needs both capitals.
        boolean acronym = isAcronym(glob);

        boolean atWildcard = false;
        boolean atCamelWord = false;
        // Counts capitals seen in camel-case mode; past the limit, the rest of the glob is
        // replaced by ".*".
        int camelWordCount = 0;
        int length = glob.length();
        for (int i = 0; i < length; i++) {
            atCamelWord = false;
            char g = glob.charAt(i);
            if (Character.isLetterOrDigit(g)) {
                atWildcard = false;
                if (caseSensitive) {
                    buf.append(g);
                } else if (!camelCase) {
                    buf.append('[');
                    char c1 = Character.toLowerCase(g);
                    char c2 = Character.toUpperCase(g);
                    if (c1 != c2) {
                        buf
                            .append(c1)
                            .append('|')
                            .append(c2);
                    } else {
                        buf.append(g);
                    }
                    buf.append(']');
                } else {
                    // case-insensitive camel case
                    if (Character.isUpperCase(g)) {
                        // Outside an acronym, each capital may also match its lower-case form.
                        // After the first position it is preceded by a run of identifier
                        // characters, so it can skip the rest of the previous word. For example,
                        // "FooB" becomes (F|f)[o|O][o|O]([a-zA-Z0-9\$_]*B|b).
                        if (!acronym) {
                            buf.append('(');
                        }
                        if (i > 0) {
                            buf.append("[a-zA-Z0-9\\$_]*");
                        }
                        buf.append(g);
                        if (!acronym) {
                            buf
                                .append('|')
                                .append(Character.toLowerCase(g))
                                .append(')');
                        }
                        atCamelWord = true;
                        // Because of the post-increment, the check fires on the twelfth capital:
                        // that capital is emitted, ".*" is appended, and the method returns
                        // without the trailing step below.
                        if (camelWordCount++ > 10) {
                            // too many camel-case words: match the rest with a plain wildcard
                            buf.append(".*");
                            return buf.toString();
                        }
                    } else if (Character.isLowerCase(g)) {
                        buf
                            .append('[')
                            .append(g)
                            .append('|')
                            .append(Character.toUpperCase(g))
                            .append(']');
                    } else {
                        // Digits, and letters that have no case, are copied as they are.
                        buf.append(g);
                    }
                }
            } else {
                if (g == '*') {
                    // Only the first '*' of a run emits ".*", so "a**b" yields the same regex as
                    // "a*b".
                    if (!atWildcard) {
                        atWildcard = true;
                        buf.append(".*");
                    }
                } else {
                    atWildcard = false;
                    buf.append(escapeChar(g));
                }
            }
        }
        if (glob.endsWith(" ") || atWildcard) {
            // let the last camel-case word match its lowercase remainder
            if (atCamelWord) {
                buf.append("[a-z0-9]*");
            }
        }
        return buf.toString();
    }

    /**
     * DOTALL lets '.' match line breaks too, so ".*" can span several lines.
     */
    public static Matcher compile(@NotNull String regex) {
        return Pattern
            .compile(regex, Pattern.DOTALL)
            .matcher("");
    }

    public static @NotNull
    Matcher compileAuto(@NotNull String glob, boolean caseSensitive, boolean camelCase) {
        // A leading '=' marks the rest as a regular expression used as written. Case-insensitive
        // mode adds Unicode-aware case folding.
        if (glob.startsWith("=")) {
            int flags = Pattern.DOTALL;
            if (!caseSensitive) {
                flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            }
            return Pattern
                .compile(glob.substring(1), flags)
                .matcher("");
        } else {
            // Globs go through StringUtils.ensureWildcard before conversion; the '=' form skips
            // that step.
            String pattern = StringUtils.ensureWildcard(glob, '*');
            String regex = toRegex(pattern, caseSensitive, camelCase);
            return compile(regex);
        }
    }

    /**
     * Case-insensitive camel-case matching that still honours the '=' prefix, unlike the two
     * helpers below, which always convert the pattern as a glob.
     */
    public static @NotNull
    Matcher compileWildcard(@NotNull String pattern) {
        return compileAuto(pattern, false, true);
    }

    public static @NotNull
    Matcher compileCaseSensitive(@NotNull String pattern) {
        return compile(toRegex(pattern, true, false));
    }

    public static @NotNull
    Matcher compileCamelCase(@NotNull String pattern) {
        return compile(toRegex(pattern, false, true));
    }
}
