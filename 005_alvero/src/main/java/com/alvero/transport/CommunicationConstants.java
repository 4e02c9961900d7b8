/*
 * Message texts, numeric codes and command strings shared by the plugin transport code.
 */
package com.alvero.transport;

import com.alvero.checks.NotNull;

public final class CommunicationConstants {
 @NotNull
 public static final String PLUGIN_FAILED_MESSAGE = "Communication with the plugin failed.\n" + "Possible reason: the plugin is incompatible with the current version of the profiler.\n" + "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.";
 @NotNull
 public static final String COMMUNICATION_FAILED_MESSAGE = "Communication failed.\nThe response contains incorrect data.";
 /**
  * Despite its name, readPacketType in PacketStreams treats packet type 0 as an error packet
  * carrying a message.
  */
 public static final int SUCCESS_CODE = 0;
 public static final int PROTOCOL_CODE_30000 = 30000;
 public static final int PROTOCOL_CODE_30001 = 30001;
 public static final int PROTOCOL_CODE_31002 = 31002;
 public static final int PROTOCOL_CODE_31001 = 31001;
 public static final int PROTOCOL_CODE_33000 = 33000;
 public static final int PROTOCOL_CODE_33001 = 33001;
 public static final int PROTOCOL_CODE_34000 = 34000;
 public static final int PROTOCOL_CODE_34001 = 34001;
 /**
  * Command names sent as strings; OK_RESPONSE is the matching reply text.
  */
 public static final String SET_IDE_PROJECT_NAME_COMMAND = "set_ide_project_name";
 public static final String SET_JVM_VERSION_NUMBER_COMMAND = "set_jvm_version_number";
 public static final String OK_RESPONSE = "OK";
}
