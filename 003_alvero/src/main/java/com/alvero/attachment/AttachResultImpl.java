/*
 * Holds the outcome of attaching to a JVM, serialized by Gson as port, ipAddress, error32 and
 * error64. The 32-bit and 64-bit attempts keep separate error codes. Any nonzero code marks
 * failure, and getErrorMessage turns the codes into text through describeError, merging both texts
 * when both attempts failed. On success, setEndpoint fills in the port and address.
 */
package com.alvero.attachment;

import com.google.gson.annotations.SerializedName;
import com.alvero.files.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachResultImpl extends AttachResult {
  // Error codes
  // Errors for 32-bit and 64-bit JVM
  public static final int ERROR_NONE = 0;

  public static final int ERROR_NATIVE_LIBRARY_LOAD_FAILED = 31;

  // Other error codes
  public static final int ERROR_INVALID_ARGS = 33;
  public static final int ERROR_ATTACH_FAILED = 34;
  public static final int ERROR_TIMEOUT = 35;
  public static final int ERROR_PROCESS_TERMINATED = 36;
  public static final int ERROR_JAVA_NOT_FOUND = 37;
  public static final int ERROR_IBM_JVM_UNSUPPORTED = 38;
  public static final int ERROR_JAVA_VERSION_UNSUPPORTED = 39;
  public static final int ERROR_ALREADY_LOADED = 40;
  /**
   * Unsupported JVM CPU architecture
   */
  public static final int ERROR_ARCH_UNSUPPORTED = 41;

  @SerializedName("port")
  private int myPort;
  @SerializedName("ipAddress")
  private String ipAddress;
  @SerializedName("error32")
  public int error32 = ERROR_NONE;
  @SerializedName("error64")
  public int error64 = ERROR_NONE;

  public AttachResultImpl() {
  }

  /**
   * The single-code constructor records the error only as a 64-bit failure and leaves error32 at
   * ERROR_NONE, so getErrorMessage reports describeError(error) alone.
   */
  public AttachResultImpl(int error) {
    error64 = error;
  }

  @Override
  public int getPort() {
    return myPort;
  }

  @Override
  @Nullable
  public String getIpAddress() {
    return ipAddress;
  }

  public void setEndpoint(int port, @NotNull String ipAddress) {
    // The null check runs at runtime because the @NotNull annotation alone does not reject a null
    // argument.
    if (ipAddress == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    myPort = port;
    this.ipAddress = ipAddress;
  }

  @Override
  public boolean hasError() {
    // A nonzero value in either code counts as failure; for example, error32 = 0 and error64 = 35
    // is an error reported as a timeout.
    return error32 != ERROR_NONE || error64 != ERROR_NONE;
  }

  @Override
  @NotNull
  public String getErrorMessage() {
    // Precondition: hasError() must be true, otherwise Assertions.fail() is invoked before any
    // message is built.
    if (!hasError()) {
      Assertions.fail();
    }
    // When only one code is set, only that code's text is returned; for example, error32 = 0 and
    // error64 = 37 give "Attach failed: Java executable not found".
    if (error32 == ERROR_NONE) {
      String s = describeError(error64);
      if (s != null) return s;
    } else if (error64 == ERROR_NONE) {
      String s = describeError(error32);
      if (s != null) return s;
    } else {
      // Both attempts failed, so both descriptions are joined under per-architecture headings; for
      // example, 31 and 34 give the library-load text under the 32-bit heading, then "Attach
      // failed" under the 64-bit heading.
      String s = "Cannot attach the profiler agent to the JVM as to a 32-bit process:\n" +
          describeError(error32) + "\n" +
          "Cannot attach the profiler agent to the JVM as to a 64-bit process:\n" +
          describeError(error64);
      if (s != null) return s;
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  private String describeError(int error) {
    switch (error) {
      case ERROR_NATIVE_LIBRARY_LOAD_FAILED:
        return "Attach failed: Java native attach library failed to load";
      case ERROR_INVALID_ARGS:
        return "Attach failed: invalid args";
      case ERROR_ATTACH_FAILED:
        return "Attach failed";
      case ERROR_TIMEOUT:
        return "Attach failed: timeout";
      case ERROR_PROCESS_TERMINATED:
        return "Attach failed: process terminated";
      case ERROR_JAVA_NOT_FOUND:
        return "Attach failed: Java executable not found";
      case ERROR_IBM_JVM_UNSUPPORTED:
        return "Attach failed: cannot attach to this IBM Java version";
      case ERROR_JAVA_VERSION_UNSUPPORTED:
        return "Attach failed: unsupported Java version";
      case ERROR_ALREADY_LOADED:
        return "Attach failed: profiler is already loaded";
      case ERROR_ARCH_UNSUPPORTED:
        return "Attach failed: unsupported JVM CPU architecture";
      // Codes without a case fall back to a generic text; for example, 99 gives "Attach failed
      // (code 99)".
      default: {
        String s = "Attach failed (code " + error + ")";
        if (s == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return s;
      }
    }
  }
}
