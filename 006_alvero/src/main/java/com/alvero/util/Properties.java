/*
 * Static helpers over JVM system properties: typed reads with defaults, listing by prefix, setting
 * or clearing, and loading -Dkey=value lines from a UTF-8 file. Handle wraps one property name and
 * reads the current value on each call, so it sees later setProperty calls.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class Properties {

  @Nullable
  public static String getProperty(@NotNull String name) {
    return System.getProperty(name);
  }

  @NotNull
  public static String getProperty(@NotNull String name, @NotNull String defaultName) {
    return Strings.notNull(getProperty(name), defaultName);
  }

  @NotNull
  public static String[] getPropertyNames(@NotNull String prefix) {
    HashSet<String> names = new HashSet<>();
    // Keys that are not Strings are skipped; the result order is unspecified.
    for (Object key : System.getProperties().keySet()) {
      if (key instanceof String) {
        String candidate = (String) key;
        if (candidate.startsWith(prefix)) {
          names.add(candidate);
        }
      }
    }
    return names.toArray(new String[0]);
  }

  public static boolean getBooleanProperty(@NotNull String name, boolean defaultValue) {
    String s = getProperty(name);
    // Only the exact lowercase "true" gives true; any other set value, including "TRUE" or an
    // empty one, gives false rather than the default.
    return s != null ? "true".equals(s) : defaultValue;
  }

  public static int getIntProperty(@NotNull String name, int defaultValue) {
    String s = getProperty(name);
    return Strings.parseInt(s, defaultValue);
  }

  public static double getDoubleProperty(@NotNull String name, double defaultValue) {
    String s = getProperty(name);
    Double d = Strings.parseDouble(s);
    // Falls back to the default when Strings.parseDouble returns null, including for an unset
    // property.
    return d != null ? d.doubleValue() : defaultValue;
  }

  public static void setProperty(@NotNull String name, @Nullable String value) {
    if (value != null) {
      System.setProperty(name, value);
    } else {
      // Null removes the property, so later reads return null and callers' defaults apply.
      System.clearProperty(name);
    }
  }

  /** Value of the yk.internal flag */
  public static boolean isInternal() {
    return getBooleanProperty("yk.internal", false);
  }

  public static void readPropertiesFromFile(@NotNull File file) {
    try {
      String content = FileUtil.readUtf8(file);
      // Each line is trimmed, so indented -D lines and Windows line endings still match; lines
      // without the -D prefix are ignored.
      for (String _line : content.split("\n")) {
        String line = _line.trim();
        if (line.startsWith("-D")) {
          Properties.parseKeyValuePair(line.substring("-D".length()));
        }
      }
    } catch (IOException e) {
      // On a read failure only a warning is logged, and no property is changed.
      Logger.warning("Cannot read properties file: " + file);
    }
  }

  public static void parseKeyValuePair(@NotNull String kv) {
    if (kv.isEmpty()) return;
    // Splits at the first '=' so values may contain it: a=b=c gives key a and value b=c, while a
    // bare flag with no '=' is set to the empty string.
    int idx = kv.indexOf('=');
    if (idx == -1) {
      setProperty(kv, "");
      return;
    }

    String key = kv.substring(0, idx);
    String value = kv.substring(idx + 1);
    // Strips one pair of surrounding double quotes, so "x y" in quotes becomes x y; a value that
    // is a single quote character is kept because its length must exceed 1.
    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    setProperty(key, value);
  }

  /**
   * Each Handle names one standard JVM property and reads its current value on demand.
   */
  public static final Handle java_class_path = new Handle("java.class.path");
  public static final Handle java_home = new Handle("java.home");
  public static final Handle java_io_tmpdir = new Handle("java.io.tmpdir");
  public static final Handle java_library_path = new Handle("java.library.path");
  public static final Handle java_runtime_version = new Handle("java.runtime.version");
  @NotNull public static final Handle java_vendor = new Handle("java.vendor");
  @NotNull public static final Handle java_version = new Handle("java.version");
  @NotNull public static final Handle java_vm_info = new Handle("java.vm.info");
  @NotNull public static final Handle java_vm_name = new Handle("java.vm.name");
  @NotNull public static final Handle java_vm_vendor = new Handle("java.vm.vendor");
  @NotNull public static final Handle java_vm_version = new Handle("java.vm.version");
  @NotNull public static final Handle os_arch = new Handle("os.arch");
  @NotNull public static final Handle os_name = new Handle("os.name");
  @NotNull public static final Handle os_version = new Handle("os.version");
  public static final Handle sun_arch_data_model = new Handle("sun.arch.data.model");
  public static final Handle sun_boot_class_path = new Handle("sun.boot.class.path");
  public static final Handle user_home = new Handle("user.home");
  public static final Handle user_name = new Handle("user.name");

  public static class Handle {
    @NotNull private final String myName;

    public Handle(@NotNull String name) {
      myName = name;
    }

    @Nullable
    public String value() {
      return getProperty(myName);
    }

    @NotNull
    public String valueNotNull() {
      return Asserts.requireNotNull(value());
    }

    public String toString() {
      return value();
    }

    @NotNull
    public String value(@NotNull String defaultValue) {
      return getProperty(myName, defaultValue);
    }

    @NotNull
    public String name() {
      return myName;
    }
  }
}
