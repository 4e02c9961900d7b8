/*
 * Compares expected parameter type names against actual arguments of type T, whose names a
 * subclass supplies through toTypeName. Only the actual names are normalized: generic arguments
 * are dropped and varargs become arrays. Each pair must then match exactly or with $ in the
 * expected name read as a dot. When generic parameter names are given, a generic type may also
 * stand in for java.lang.Object at the same array depth.
 */
package com.alvero.agentconfig2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.files.StringUtils;

public abstract class SignatureMatcher<T> {
    public boolean matches(@NotNull final String[] expectedSignature,
                           @Nullable final T[] args,
                           @Nullable final HashSet<String> genericParamNames) {
        // Null args never match, and a length mismatch fails before any toTypeName call.
        if (args == null) {
            return false;
        }

        if (expectedSignature.length != args.length) {
            return false;
        }

        List<String> actualSignature = new ArrayList<>();
        for (T arg : args) {
            String name;
            try {
                // Any Throwable from toTypeName is logged and turns the whole signature into a
                // non-match rather than propagating.
                name = toTypeName(arg);
            } catch (final Throwable e) {
                // the type name lookup failed, the signature cannot match
                PluginLog.logException(e);
                return false;
            }
            actualSignature.add(name);
        }

        for (int i = 0; i < expectedSignature.length; i++) {
            String expectedType = expectedSignature[i];
            String actualType = normalizeTypeName(actualSignature.get(i));
            // Accepts an exact match, or expected a.Outer$Inner against actual a.Outer.Inner. A $
            // on the actual side is not converted.
            if (!actualType.equals(expectedType) && !actualType.equals(expectedType.replace('$', '.'))) {
                // a generic parameter type may match java.lang.Object of the same array depth
                if (genericParamNames != null) {
                    ParsedType actual = new ParsedType(actualType);
                    ParsedType expected = new ParsedType(expectedType);
                    // Example: with genericParamNames {T}, actual T[][] against expected
                    // java.lang.Object[][] has depth 2 on both sides and matches. Actual T[]
                    // against java.lang.Object[][] does not.
                    if (actual.arrayDepth == expected.arrayDepth
                            && genericParamNames.contains(actual.baseName)
                            && "java.lang.Object".equals(expected.baseName)) {
                        continue;
                    }
                }
                return false;
            }
        }

        return true;
    }

    @NotNull
    protected abstract String toTypeName(@NotNull T arg);

    static String normalizeTypeName(@NotNull String name) {
        // Example: java.util.List<String>... becomes java.util.List[].
        name = stripGenerics(name);
        if (name.endsWith("...")) {
            name = name.substring(0, name.length() - 3) + "[]";
        }
        return name;
    }

    /**
     * Removes the text from the first '&lt;' to the last '&gt;' in the type name.
     */
    private static String stripGenerics(@NotNull String typeName) {
        // Example: Map<K, List<V>>[] becomes Map[]. A name such as a>b<c, whose last > comes
        // before the first <, is returned unchanged.
        int start = typeName.indexOf('<');
        if (start == -1) {
            return typeName;
        }
        int end = typeName.lastIndexOf('>');
        if (end < start) {
            return typeName;
        }
        return typeName.substring(0, start) + typeName.substring(end + 1);
    }

    private static class ParsedType {
        private String baseName;
        private int arrayDepth;

        ParsedType(String name) {
            // Peels every trailing [] pair; for example, int[][] gives baseName int and arrayDepth
            // 2.
            this.baseName = name;
            this.arrayDepth = 0;
            while (this.baseName.endsWith("[]")) {
                arrayDepth++;
                this.baseName = StringUtils.removeSuffix(this.baseName, "[]");
            }
        }
    }
}
