/*
 * Key strings for the Ant build, target and task events that the Ant probes write; TARGET_NAME and
 * TASK_NAME share one key string because they go into different event types.
 */
package com.alvero.probes.youmonitor;

public final class AntConstants {
    public static final String EVENT_ANT_BUILD = "antBuild";
    public static final String EVENT_ANT_TARGET = "antTarget";
    public static final String EVENT_ANT_TASK = "antTask";

    public static final String ANT_FILE = "file";
    public static final String EXIT_CODE = "exitCode";
    public static final String TARGET_NAME = "name";
    public static final String TASK_ATTRIBUTES = "attributes";
    public static final String TASK_ATTRIBUTES_EXPANDED = "expanded";
    public static final String TASK_NAME = "name";
    public static final String TASK_TEXT = "text";
    public static final String TASK_TEXT_RAW = "rawText";
}
