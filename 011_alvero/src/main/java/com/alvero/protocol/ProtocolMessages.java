/*
 * Only constants live here: user-facing error texts, numbered status codes, and command and reply
 * strings.
 */
package com.alvero.protocol;

import com.alvero.preconditions.NotNull;

/**
 * Messages, status codes and commands used in the communication with the plugin.
 */
public final class ProtocolMessages {
    /**
     * The text contains embedded newlines, so it is shown as several lines.
     */
    @NotNull
    public static final String PLUGIN_INCOMPATIBLE_MESSAGE = "Communication with the plugin failed.\nPossible reason: " +
            "the plugin is incompatible with the current version of the profiler.\n" +
            "Re-run IDE integration wizard from the profiler Welcome screen " +
            "to ensure the latest plugin is installed.";

    /**
     * PacketStreams attaches this text to every negative count, bad string length, failed
     * allocation or unexpected null it reads.
     */
    @NotNull
    public static final String INCORRECT_DATA_MESSAGE = "Communication failed.\nThe response contains incorrect data.";

    public static final int STATUS_CODE_0 = 0;
    public static final int STATUS_CODE_30000 = 30000;
    public static final int STATUS_CODE_30001 = 30001;
    public static final int STATUS_CODE_31002 = 31002;
    public static final int STATUS_CODE_31001 = 31001;
    public static final int STATUS_CODE_33000 = 33000;
    public static final int STATUS_CODE_33001 = 33001;
    public static final int STATUS_CODE_34000 = 34000;
    public static final int STATUS_CODE_34001 = 34001;

    /**
     * These are plain literals, so both sides must use exactly the same spelling.
     */
    public static final String SET_IDE_PROJECT_NAME_COMMAND = "set_ide_project_name";
    public static final String SET_JVM_VERSION_NUMBER_COMMAND = "set_jvm_version_number";
    public static final String OK_RESPONSE = "OK";
}
