/*
 * Constants for the IDE plugin link: the int packet type codes that Packet writes in headers, with
 * request codes paired by name with response codes; the command names and OK reply used with
 * command packets; and the user-facing messages that Packet attaches to failures. Type 0 marks an
 * error response, which Packet.readHeader turns into an exception.
 */
package com.alvero.controller;

import com.alvero.asserts.NotNull;

public final class Protocol {

    @NotNull
    public static final String INCOMPATIBLE_IDE_PLUGIN_MESSAGE = """
            Communication with the plugin failed.
            Possible reason: the plugin is incompatible with the current version of the profiler.
            Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.""";

    @NotNull
    public static final String INCORRECT_DATA_MESSAGE = "Communication failed.\n" +
        "The response contains incorrect data.";

    /**
     * Must stay distinct from every other type code, because readHeader checks for it before any
     * expected-type comparison.
     */
    public static final int PACKET_ERROR_RESP = 0;

    public static final int PACKET_IDE_PROBE_REQ = 30000;

    public static final int PACKET_IDE_PROBE_RESP = 30001;

    public static final int PACKET_IDE_NAVIGATE_EXT_REQ = 31002;

    public static final int PACKET_IDE_NAVIGATE_RESP = 31001;

    public static final int PACKET_IDE_NAVIGATE_TO_LINE_REQ = 33000;

    public static final int PACKET_IDE_NAVIGATE_TO_LINE_RESP = 33001;

    public static final int PACKET_IDE_COMMAND_REQ = 34000;

    public static final int PACKET_IDE_COMMAND_RESP = 34001;

    // For {@link #PACKET_IDE_COMMAND_REQ} command:

    public static final String CMD_SET_IDE_PROJECT_NAME = "set_ide_project_name";

    public static final String CMD_SET_JVM_VERSION = "set_jvm_version_number";

    // For {@link #PACKET_IDE_COMMAND_RESP} response:
    public static final String CMD_OK_RESP = "OK";

}
