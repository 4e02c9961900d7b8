/*
 * Holds process-wide constants (file extensions, table column type codes, predefined event column
 * names, port defaults, the supported JDK range) plus values computed once in the static
 * initializer from environment variables and system properties. The initializer resolves the home
 * directory first, because the snapshot directory is chosen from it, and then records the OS name
 * and flags, the Java version and the VM vendor flag. Only SNAPSHOT_DIR is non-final, so it is the
 * one value here that can be reassigned after the class loads.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.JavaVersion;
import com.alvero.util.Os;
import com.alvero.util.Properties;
import com.alvero.util.Strings;

import java.io.File;

public final class Constants {
    public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
    public static final String HPROF_FILE_EXTENSION = ".hprof";
    public static final String PHD_FILE_EXTENSION = ".phd";
    public static final String JFR_FILE_EXTENSION = ".jfr";
    public static final String JS_SNAPSHOT_FILE_EXTENSION = ".heapsnapshot";
    public static final String LOG_FILE_EXTENSION = ".log";

    /**
     * Always the JVM's user.home, even when ALVERO_HOME overrides USER_HOME below.
     */
    public static final File USER_HOME_RAW = new File(Properties.user_home.valueNotNull());
    /**
     * The ALVERO_HOME directory when that variable is set and not empty, otherwise user.home.
     */
    public static final File USER_HOME;
    /**
     * True only when ALVERO_HOME is set to a non-empty value.
     */
    public static final boolean CUSTOM_USER_HOME;
    // '~/Snapshots' or '/tmp' if user home is not available
    public static File SNAPSHOT_DIR;

    public static final @NotNull String OS;

    public static final boolean OS_LINUX;
    public static final boolean OS_MAC;
    public static final boolean OS_WINDOWS;

    public static final @NotNull String JAVA_VERSION;

    public static final int JAVA_VERSION_NUMBER;

    public static final @NotNull String LINE_SEPARATOR;

    public static final int DEFAULT_PORT_MIN = 10001;

    public static final int DEFAULT_PORT_MAX = 10010;
    /**
     * Built from the two bounds, giving "10001-10010", so it follows any change to either of them.
     */
    public static final String DEFAULT_PORTS = DEFAULT_PORT_MIN + "-" + DEFAULT_PORT_MAX;

    public static final String NATIVE_METHOD_PREFIX = "$$YJP$$";

    /**
     * Column type codes run from 0 to 5, each one distinct.
     */
    public static final int COLUMN_TYPE_INT = 0;
    public static final int COLUMN_TYPE_LONG = 1;
    public static final int COLUMN_TYPE_STRING = 2;
    public static final int COLUMN_TYPE_FOREIGN_KEY = 3;
    public static final int COLUMN_TYPE_CLASS_NAME = 4;
    public static final int COLUMN_TYPE_OBJECT = 5;

    public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS = "uptime_ns";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS_END = "uptime_ns.end";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_EXCEPTION_STR = "exception_str";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_THREAD = "thread";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_STACKTRACE = "frame";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_ID = "resource_object_id";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_CLASS = "Class"; // not "class" !

    /**
     * 1 << 20 is 1,048,576 bytes.
     */
    public static final int BYTES_IN_MB = 1 << 20;

    public static final int UNDEFINED_LINE = 0;

    public static final String LISTEN_ALL = "all";
    public static final String LISTEN_LOCALHOST = "localhost";

    public static final boolean IS_IBM;

    public static final int MIN_SUPPORTED_JDK_VERSION = 8;
    public static final int MAX_SUPPORTED_JDK_VERSION = 26;

    static {
        String customUserHome = null;
        // getenv can throw a SecurityException; any throwable leaves the value null, so the
        // user.home fallback below applies.
        try {
            customUserHome = System.getenv("ALVERO_HOME");
        } catch (Throwable ignored) {
        }
        // An empty ALVERO_HOME counts as unset, so USER_HOME then falls back to user.home.
        CUSTOM_USER_HOME = !Strings.isNullOrEmpty(customUserHome);
        if (!CUSTOM_USER_HOME) {
            customUserHome = Properties.user_home.valueNotNull();
        }
        USER_HOME = new File(customUserHome);

        // OS_WINDOWS is not yet assigned here, so the OS is queried directly
        if (Os.getCurrent().isWindows() || CUSTOM_USER_HOME || (USER_HOME.isDirectory() && USER_HOME.canWrite())) {
            // Snapshots goes under the home on Windows, with a custom home, or when the home is a
            // writable directory; nothing is created on disk here.
            SNAPSHOT_DIR = new File(USER_HOME, "Snapshots");
        } else {
            // Used outside Windows when no custom home is set and the home is missing, not a
            // directory or read-only.
            SNAPSHOT_DIR = new File("/tmp");
        }

        OS = Properties.os_name.valueNotNull();
        OS_LINUX = Os.getCurrent().isLinux();
        OS_MAC = Os.getCurrent().isMac();
        OS_WINDOWS = Os.getCurrent().isWindows();
        JAVA_VERSION = Properties.java_version.valueNotNull();
        // JavaVersion turns the java.version string into a number.
        JAVA_VERSION_NUMBER = JavaVersion.getJavaVersion(JAVA_VERSION);

        // Chosen from OS_WINDOWS, so this assignment has to stay after the OS flags are set.
        LINE_SEPARATOR = OS_WINDOWS ? "\r\n" : "\n";

        // The empty default means a missing vendor property gives IS_IBM false instead of failing.
        String vmVendor = Properties.java_vm_vendor.value("");
        IS_IBM = vmVendor.contains("IBM") || vmVendor.contains("OpenJ9");
    }
}
