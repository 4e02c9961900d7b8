/*
 * Writes a diagnostic header to the shared Logger in three blocks, each with a title and a dashed
 * rule. The first block holds product and JVM details. The second holds every system property that
 * has a String key, sorted by key. The third holds environment variables sorted by name, but only
 * when the logger is verbose. Every line is logged at MESSAGE level with a null throwable.
 */
package com.alvero.util.logging;

import com.alvero.ProductProperties;
import com.alvero.asserts.NotNull;
import com.alvero.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductLogUtil {
  @NotNull
  public static List<? extends String> getSystemInfo() {
    // The Date line is built from new Date() on each call, so repeated headers show different
    // timestamps.
    List<String> lines = Arrays.asList(
        "Product: " + ProductProperties.APP_FULL_NAME + " - built on " + ProductProperties.BUILT_ON,
        "Date:" + LogUtil.formatTimestamp(new Date()),
        "JDK: " + Properties.java_version,
        "OS arch: " + Properties.os_arch,
        "OS version: " + Properties.os_version,
        "OS: " + Properties.os_name,
        "VM version: " + Properties.java_vm_version,
        "VM: " + Properties.java_vm_name,
        "Vendor: " + Properties.java_vendor
    );
    return lines;
  }

  public static void logHeader() {
    final Logger log = Logger.getLogger();
    log.log(LogLevel.MESSAGE, "System info:", null);
    log.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
    for (String line : getSystemInfo()) {
      log.log(LogLevel.MESSAGE, line, null);
    }

    log.log(LogLevel.MESSAGE, "System properties:", null);
    log.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
    for (String line : ProductLogUtil.getSystemProperties()) {
      log.log(LogLevel.MESSAGE, line, null);
    }

    if (log.isVerbose()) {
      log.log(LogLevel.MESSAGE, "Environment:", null);
      log.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
      for (String line : ProductLogUtil.getEnvironment()) {
        log.log(LogLevel.MESSAGE, line, null);
      }
    }
  }

  @NotNull
  private static List<? extends String> getEnvironment() {
    // System.getenv returns an unmodifiable map, so its keys are copied into a new list before
    // sorting.
    final Map<String, String> getenv = System.getenv();
    final List<String> keys = new ArrayList<String>(getenv.keySet());
    // Sorting gives the same order on every run, because the map's iteration order is unspecified.
    Collections.sort(keys);
    final List<String> result = new ArrayList<String>(keys.size());
    for (String key : keys) {
      result.add(key + "=" + getenv.get(key));
    }
    return result;
  }

  @NotNull
  private static List<? extends String> getSystemProperties() {
    final List<String> keys = new ArrayList<String>();
    final java.util.Properties props = System.getProperties();
    for (Object o : props.keySet()) {
      // Properties can hold non-String keys, and those keys are skipped so that Collections.sort
      // only compares strings.
      if (o instanceof String) {
        keys.add((String) o);
      }
    }
    Collections.sort(keys);
    final List<String> result = new ArrayList<String>(keys.size());
    for (String key : keys) {
      // This uses get rather than getProperty, so a non-String value still prints through its
      // toString instead of as null.
      result.add(key + "=" + props.get(key));
    }
    return result;
  }
}
