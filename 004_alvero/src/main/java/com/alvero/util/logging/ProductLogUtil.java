/*
 * Builds a header of product and runtime details, the system properties and, in verbose mode, the
 * environment variables, and logs each line at MESSAGE level through the shared logger.
 * getSystemInfo supplies the first block; the two private helpers turn a key/value source into
 * "key=value" lines sorted by key.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Misc utility methods for logging.
 * 
 * This class should contain nothing but static methods. Please don't use instance methods.
 */
public class ProductLogUtil {
  /**
   * Generates appropriate product header to be included in messages, logs, etc.
   */
  public static @NotNull List<? extends String> getSystemInfo() {
    // The "Date:" entry is read from the clock on every call, so each header shows when it was
    // produced; Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
    List<String> list = Arrays.asList("Product: AlveRo Java Profiler 2025.9-b191 - built on March 3, 2026",
        "Date:" + LogUtil.formatTimestamp(new Date()), "JDK: " + Properties.java_version,
        "OS arch: " + Properties.os_arch, "OS version: " + Properties.os_version,
        "OS: " + Properties.os_name, "VM version: " + Properties.java_vm_version,
        "VM: " + Properties.java_vm_name, "Vendor: " + Properties.java_vendor);
    if (list == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return list;
  }

  /**
   * Writes three blocks, each a title, a dashed rule and its lines, in a fixed order: system info,
   * then system properties, then environment.
   */
  public static void logHeader() {
    Logger logger = Logger.getLogger();
    logger.log(LogLevel.MESSAGE, "System info:", null);
    logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
    for (String line : getSystemInfo()) {
      logger.log(LogLevel.MESSAGE, line, null);
    }

    logger.log(LogLevel.MESSAGE, "System properties:", null);
    logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
    for (String line : getSystemProperties()) {
      logger.log(LogLevel.MESSAGE, line, null);
    }

    // Environment variables are logged only when the logger is verbose.
    if (logger.isVerbose()) {
      logger.log(LogLevel.MESSAGE, "Environment:", null);
      logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
      for (String line : getEnvironment()) {
        logger.log(LogLevel.MESSAGE, line, null);
      }
    }
  }

  @NotNull
  private static List<? extends String> getEnvironment() {
    Map<String, String> env = System.getenv();
    ArrayList<String> keys = new ArrayList<String>(env.keySet());
    // Sorting the keys makes the listing order stable from run to run.
    Collections.sort(keys);
    ArrayList<String> lines = new ArrayList<String>(keys.size());
    for (String key : keys) {
      lines.add(key + "=" + env.get(key));
    }
    if (lines == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return lines;
  }

  /**
   * Lists the string-keyed system properties as key=value lines, sorted by key.
   */
  @NotNull
  private static List<? extends String> getSystemProperties() {
    ArrayList<String> keys = new ArrayList<String>();
    java.util.Properties props = System.getProperties();
    // Only String keys are kept, because sorting a list of mixed key types would throw a
    // ClassCastException.
    for (Object o : props.keySet()) {
      if (o instanceof String) {
        keys.add((String) o);
      }
    }
    Collections.sort(keys);
    ArrayList<String> lines = new ArrayList<String>(keys.size());
    for (String key : keys) {
      // The value is joined by string concatenation, so a non-String value prints through its
      // toString().
      lines.add(key + "=" + props.get(key));
    }
    if (lines == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return lines;
  }
}
