/*
 * Holds one constant: a snapshot file name pattern with two brace-delimited placeholders.
 */
package com.alvero.protocol;

import com.alvero.preconditions.NotNull;

public class SnapshotNameTemplate {
    @NotNull
    public static final String FILE_NAME_PATTERN = "{app_name}-{date}";
}
