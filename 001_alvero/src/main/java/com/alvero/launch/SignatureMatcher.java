/*
 * Compares an expected method signature, given as type name strings, with a method's actual
 * parameter types, whose names a subclass supplies through typeNameOf. Actual names are normalized
 * before the comparison. An optional set of application types lets such a type match an expected
 * Object parameter of the same array depth.
 */
package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class SignatureMatcher<T> {
    protected abstract @NotNull String typeNameOf(final @NotNull T type);

    public boolean matches(
            final @NotNull String[] signature, final @Nullable T[] types,
            final @Nullable HashSet<String> appAssignableTypes
    ) {
        if (types == null) {
            return false;
        }
        if (signature.length != types.length) {
            return false;
        }
        // All names are fetched before any comparison, so a typeNameOf failure on any parameter is
        // logged and returns false.
        final List<String> actualTypeNames = new ArrayList<>();
        for (final T type : types) {
            String typeName;
            try {
                typeName = typeNameOf(type);
            } catch (final Throwable throwable) {
                PluginLog.error(throwable);
                return false;
            }
            actualTypeNames.add(typeName);
        }
        for (int i = 0; i < signature.length; ++i) {
            final String expectedRawType = signature[i];
            final String actualRawType = normalizeType(actualTypeNames.get(i));

            if (actualRawType.equals(expectedRawType)) {
                continue;
            }

            // Also accepts an expected nested name whose dollar separators become dots, as with
            // a.B$C against a.B.C.
            if (actualRawType.equals(expectedRawType.replace('$', '.'))) {
                continue;
            }

            if (appAssignableTypes != null) {
                final ParsedType actualParsed = new ParsedType(actualRawType);
                final ParsedType expectedParsed = new ParsedType(expectedRawType);

                // For example, with app.Foo in the set, actual app.Foo[] matches expected
                // java.lang.Object[], but not java.lang.Object or java.lang.Object[][].
                if (actualParsed.arrayDims == expectedParsed.arrayDims &&
                        appAssignableTypes.contains(actualParsed.baseName) &&
                        Object.class.getName().equals(expectedParsed.baseName)) {
                    continue;
                }
            }

            return false;
        }
        return true;
    }

    static @NotNull String normalizeType(final @NotNull String typeName) {
        final String stripped = stripGenerics(typeName);
        // Varargs spelling becomes an array: int... turns into int[].
        if (stripped.endsWith("...")) {
            return stripped.substring(0, stripped.length() - 3) + "[]";
        }
        return stripped;
    }

    private static @NotNull String stripGenerics(final @NotNull String typeName) {
        // Cuts the text from the first character with code 60 through the last character with code
        // 62. If the first is absent or the last comes before it, the name is returned unchanged.
        final int start = typeName.indexOf(60);
        if (start == -1) {
            return typeName;
        }
        final int end = typeName.lastIndexOf(62);
        if (end < start) {
            return typeName;
        }
        return typeName.substring(0, start) + typeName.substring(end + 1);
    }

    private static class ParsedType {
        private String baseName;
        private int arrayDims;

        ParsedType(final String typeName) {
            baseName = typeName;
            arrayDims = 0;
            // Counts trailing pairs, so a.B[][] gives baseName a.B and arrayDims 2.
            while (baseName.endsWith("[]")) {
                arrayDims++;
                baseName = TextUtil.removeSuffix(baseName, "[]");
            }
        }
    }
}
