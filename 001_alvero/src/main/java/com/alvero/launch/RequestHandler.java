/*
 * Callbacks through which the plugin server answers each query: class, method and line matches
 * come back as booleans, and type-name resolution as a possibly null string.
 */
package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

public interface RequestHandler {
    boolean matchesClass(final @NotNull String className, final @Nullable String sourceFileName);

    boolean matchesMethod(
            final @NotNull String className, final @NotNull String methodName,
            final @NotNull String[] typeNames, final @Nullable String returnTypeName, final int flags
    );

    boolean matchesLine(final @NotNull String className, final int lineNumber);

    @Nullable String resolveName(final @NotNull String typeName);
}
