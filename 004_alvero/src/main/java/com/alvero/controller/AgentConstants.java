/*
 * Default snapshot name pattern with {app_name} and {date} placeholders.
 */
package com.alvero.controller;

import com.alvero.asserts.NotNull;

public class AgentConstants {
    public static final @NotNull String DEFAULT_SNAPSHOT_NAME_FORMAT = "{app_name}-{date}";
}
