/*
 * Attach outcome that keeps separate 32-bit and 64-bit error codes plus the agent endpoint,
 * serialized by Gson under the annotated names. A result counts as failed when either code is
 * nonzero, and getErrorMessage turns those codes into readable text.
 */
package com.alvero.attach.model;

import com.google.gson.annotations.SerializedName;
import com.alvero.common.Checks;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

public class AttachResult extends AttachOutcome {
  /**
   * Zero means success for both error32 and error64; each other constant maps to a fixed text in
   * errorMessage.
   */
  public static final int ATTACH_OK = 0;
  public static final int ERR_NATIVE_LIBRARY_LOAD = 31;
  public static final int ERR_INVALID_ARGS = 33;
  public static final int ERR_ATTACH_FAILED = 34;
  public static final int ERR_TIMEOUT = 35;
  public static final int ERR_PROCESS_TERMINATED = 36;
  public static final int ERR_JAVA_NOT_FOUND = 37;
  public static final int ERR_IBM_JVM = 38;
  public static final int ERR_UNSUPPORTED_VERSION = 39;
  public static final int ERR_ALREADY_LOADED = 40;
  public static final int ERR_UNSUPPORTED_ARCH = 41;

  @SerializedName("port")
  private int port;

  @SerializedName("ipAddress")
  private String ipAddress;

  @SerializedName("error32")
  public int error32 = ATTACH_OK;

  @SerializedName("error64")
  public int error64 = ATTACH_OK;

  public AttachResult() {}

  /**
   * Records one error in error64 only, leaving error32 at ATTACH_OK.
   */
  public AttachResult(int error) {
    this.error64 = error;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public @Nullable String getIpAddress() {
    return ipAddress;
  }

  /**
   * Until this is called, port stays 0 and ipAddress stays null.
   */
  public void setEndpoint(int port, @NotNull String ipAddress) {
    this.port = port;
    this.ipAddress = ipAddress;
  }

  @Override
  public boolean isFailed() {
    return error32 != ATTACH_OK || error64 != ATTACH_OK;
  }

  @Override
  public @NotNull String getErrorMessage() {
    // Precondition: isFailed() must be true; otherwise Checks.fail() is invoked before any message
    // is built.
    if (!isFailed())
      Checks.fail();

    // If one code is OK, only the other is reported: error32 = 0 and error64 = 35 gives "Attach
    // failed: timeout". When both are set, the two messages are joined under 32-bit and 64-bit
    // headings.
    if (error32 == ATTACH_OK) return errorMessage(error64);
    else if (error64 == ATTACH_OK) return errorMessage(error32);
    else
      return "Cannot attach the profiler agent to the JVM as to a 32-bit process:\n"
          + errorMessage(error32) + "\nCannot attach the profiler agent to the JVM as to a 64-bit process:\n" + errorMessage(error64);
  }

  private @NotNull String errorMessage(int value) {
    switch (value) {
      case ERR_NATIVE_LIBRARY_LOAD: {
        return "Attach failed: Java native attach library failed to load";
      }
      case ERR_INVALID_ARGS: {
        return "Attach failed: invalid args";
      }
      case ERR_ATTACH_FAILED: {
        return "Attach failed";
      }
      case ERR_TIMEOUT: {
        return "Attach failed: timeout";
      }
      case ERR_PROCESS_TERMINATED: {
        return "Attach failed: process terminated";
      }
      case ERR_JAVA_NOT_FOUND: {
        return "Attach failed: Java executable not found";
      }
      case ERR_IBM_JVM: {
        return "Attach failed: cannot attach to this IBM Java version";
      }
      case ERR_UNSUPPORTED_VERSION: {
        return "Attach failed: unsupported Java version";
      }
      case ERR_UNSUPPORTED_ARCH: {
        return "Attach failed: unsupported JVM CPU architecture";
      }
      case ERR_ALREADY_LOADED: {
        return "Attach failed: profiler is already loaded";
      }
      // Unknown codes still yield text: 99 gives "Attach failed (code 99)".
      default: {
        return "Attach failed (code " + value + ")";
      }
    }
  }
}
