package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.JavaVersion;
import com.alvero.util.Os;
import com.alvero.util.Properties;
import com.alvero.util.Strings;

import java.io.File;

/**
 * Holds process-wide values fixed in static initializers; the blocks run in source order, so a
 * field must be set above any block that reads it.
 */
public final class Constants {
  public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
  public static final String HPROF_FILE_EXTENSION = ".hprof";
  public static final String PHD_FILE_EXTENSION = ".phd";
  public static final String JFR_FILE_EXTENSION = ".jfr";
  public static final String JS_SNAPSHOT_FILE_EXTENSION = ".heapsnapshot";
  public static final String LOG_FILE_EXTENSION = ".log";
  /**
   * Always the JVM user home property, even when the ALVERO_HOME variable overrides USER_HOME
   * below.
   */
  public static final File USER_HOME_RAW = new File(Properties.user_home.valueNotNull());
  public static final File USER_HOME;
  public static final boolean CUSTOM_USER_HOME;
  /**
   * Not final, so this may be reassigned after class initialization.
   */
  public static File SNAPSHOT_DIR;

  static {
    String alveroHome = null;

    // Reading the environment can throw, for example when a security manager denies it; the
    // fallback is the user home property.
    try {
      alveroHome = System.getenv("ALVERO_HOME");
    } catch (Throwable t) {
      // punch through
    }

    // An empty variable counts as unset, so the user home property is used.
    CUSTOM_USER_HOME = !Strings.isNullOrEmpty(alveroHome);

    // Getting user home
    String user_home = null;

    if (CUSTOM_USER_HOME) {
      user_home = alveroHome;
    } else {
      user_home = Properties.user_home.valueNotNull();
    }

    USER_HOME = new File(user_home);

    // Selecting Snapshots directory
    if (Os.getCurrent().isWindows()
        || CUSTOM_USER_HOME
        || (USER_HOME.isDirectory() && USER_HOME.canWrite())) {
      // Use home directory if it's a directory and writable
      SNAPSHOT_DIR = new File(USER_HOME, "Snapshots");
    } else {
      // Reached only on a non-Windows system with no ALVERO_HOME and a home that is not a
      // writable directory.
      SNAPSHOT_DIR = new File("/tmp");
    }
  }


  /*
   * OS constants
   */

  @NotNull
  public static final String OS;

  public static final boolean OS_LINUX;

  public static final boolean OS_MAC;

  public static final boolean OS_WINDOWS;

  /**
   * Java runtime version, '.' separated In may be "1.7.0_29" in old versions JDKs and "9" or
   * "9.1.2" since JDK 9.
   */
  @NotNull
  public static final String JAVA_VERSION;

  public static final int JAVA_VERSION_NUMBER;

  static {
    // Must follow the first static block and precede the separator block, which reads OS_WINDOWS.
    OS = Properties.os_name.valueNotNull();
    OS_LINUX = Os.getCurrent().isLinux();
    OS_MAC = Os.getCurrent().isMac();
    OS_WINDOWS = Os.getCurrent().isWindows();
    JAVA_VERSION = Properties.java_version.valueNotNull();
    // For example "1.8.0_29" and "9.1.2" both come from the version property forms described
    // above.
    JAVA_VERSION_NUMBER = JavaVersion.getJavaVersion(JAVA_VERSION);
  }

  /*
   * Line separator in the running environment
   */

  @NotNull public static final String LINE_SEPARATOR;

  static {
    // Fixed by OS, not read from the line.separator property.
    LINE_SEPARATOR = OS_WINDOWS ? "\r\n" : "\n";
  }

  /**
   * Assigned in the last static block of the class.
   */
  public static final boolean IS_IBM;

  public static final int DEFAULT_PORT_MIN = 10001;
  public static final int DEFAULT_PORT_MAX = 10010;
  /**
   * Text form of DEFAULT_PORT_MIN..DEFAULT_PORT_MAX; change all three together.
   */
  public static final String DEFAULT_PORTS = "10001-10010";
  public static final String NATIVE_METHOD_PREFIX = "$$YJP$$";

  /** Bitmask for snapshot type. */
  public static final long SNAPSHOT_WITH_HEAP = 0x00000001;

  /** Bitmask for snapshot type, for objects dump in HPROF format. */
  public static final long SNAPSHOT_HPROF = 0x00000010;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_INT = 0x00000000;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_LONG = 0x00000001;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_STRING = 0x00000002;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_FOREIGN_KEY = 0x00000003;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_CLASS_NAME = 0x00000004;

  /** Column type; bits 0..2 in column flags. */
  public static final int COLUMN_TYPE_OBJECT = 0x00000005;

  /** Predefined event table column with the start uptime in nanoseconds. */
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS = "uptime_ns";

  /**
   * Predefined event table column with the end uptime in nanoseconds.
   *
   * @see #EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS
   */
  public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS_END = "uptime_ns.end";

  public static final String EVENT_TABLE_PREDEFINED_COLUMN_EXCEPTION_STR = "exception_str";

  public static final String EVENT_TABLE_PREDEFINED_COLUMN_THREAD = "thread";

  public static final String EVENT_TABLE_PREDEFINED_COLUMN_STACKTRACE = "frame";

  public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_ID = "resource_object_id";

  public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_CLASS = "Class";

  /**
   * 1 << 20 = 1048576 bytes.
   */
  public static final int BYTES_IN_MB = 1 << 20;

  public static final int UNDEFINED_LINE = 0;

  public static final String LISTEN_ALL = "all";

  public static final String LISTEN_LOCALHOST = "localhost";

  /**
   * Inclusive range with MAX_SUPPORTED_JDK_VERSION, compared with major numbers such as
   * JAVA_VERSION_NUMBER.
   */
  public static final int MIN_SUPPORTED_JDK_VERSION = 8;

  public static final int MAX_SUPPORTED_JDK_VERSION = 25;

  static {
    String vendor = Properties.java_vm_vendor.value("");
    // An empty default when the vendor property is absent makes this false.
    IS_IBM = vendor.contains("IBM") || vendor.contains("OpenJ9");
  }
}
