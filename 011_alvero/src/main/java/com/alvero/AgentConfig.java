package com.alvero;

import com.alvero.preconditions.NotNull;
import com.alvero.i.Hashing;
import com.alvero.i.Resources;
import com.alvero.i.Settings;
import com.alvero.files.StringUtils;

import java.io.File;

/**
 * Holds agent paths, platform flags and shared constants. The first static block runs in source
 * order, so HOME_DIR and IS_WINDOWS are set before snapshotDir reads them.
 */
public final class AgentConfig {
    public static final String SNAPSHOT_EXTENSION = ".snapshot";
    public static final String HPROF_EXTENSION = ".hprof";
    public static final String PHD_EXTENSION = ".phd";
    public static final String JFR_EXTENSION = ".jfr";
    public static final String HEAP_SNAPSHOT_EXTENSION = ".heapsnapshot";
    public static final String LOG_EXTENSION = ".log";
    /**
     * Built from the resource alone, so it ignores ALVERO_HOME; HOME_DIR is the one that honours
     * the variable.
     */
    public static final File DEFAULT_HOME_DIR = new File(Resources.DEFAULT_HOME.get());
    /**
     * Home directory: ALVERO_HOME if that is set, else the default one
     */
    public static final File HOME_DIR;
    /**
     * True only when ALVERO_HOME was read and non-empty; the /tmp fallback depends on it being
     * false.
     */
    public static final boolean HOME_FROM_ENV;
    /**
     * Where snapshots are stored
     */
    public static File snapshotDir;
    @NotNull
    public static final String agentDataDir;
    public static final boolean cpuProfilingEnabled;
    public static final boolean memoryProfilingEnabled;
    public static final boolean IS_WINDOWS;


    @NotNull
    public static final String OS_NAME;
    public static final int OS_NAME_LENGTH;
    /*
     * Line separator ("\n" for Unix, Linux or Mac; "\r\n" for Windows)
     */
    @NotNull
    public static final String LINE_SEPARATOR;


    static {
        // Stays null if getenv throws, so a read failure is treated like an unset variable.
        String home = null;
        try {
            home = System.getenv("ALVERO_HOME");
        } catch (Throwable ignored) {
        }

        // An empty ALVERO_HOME counts as unset and falls through to the default home.
        HOME_FROM_ENV = !StringUtils.isNullOrEmpty(home);

        if (!HOME_FROM_ENV) {
            home = Resources.DEFAULT_HOME.get();
        }
        HOME_DIR = new File(home);

        IS_WINDOWS = Settings.getInstance().isWindows();

        // Fall back to /tmp when the default home cannot be written to
        if (!IS_WINDOWS && !HOME_FROM_ENV && (!HOME_DIR.isDirectory() || !HOME_DIR.canWrite())) {
            snapshotDir = new File("/tmp");
        } else {
            snapshotDir = new File(HOME_DIR, "Snapshots");

        }

        agentDataDir = Resources.AGENT_DATA_DIR.get();

        cpuProfilingEnabled = Settings.getInstance().isCpuProfilingEnabled();
        memoryProfilingEnabled = Settings.getInstance().isMemoryProfilingEnabled();


        OS_NAME = Resources.OS_NAME.get();
        // Holds the result of Hashing.hash, not the string length, despite the name.
        OS_NAME_LENGTH = Hashing.hash(OS_NAME);

        LINE_SEPARATOR = IS_WINDOWS ? "\r\n" : "\n";
    }

    public static final int AGENT_PORT_MIN = 10001;
    public static final int AGENT_PORT_MAX = 10010;
    /**
     * Evaluates to "10001-10010"; both bounds are inclusive.
     */
    public static final String AGENT_PORT_RANGE = AGENT_PORT_MIN + "-" + AGENT_PORT_MAX;
    public static final String AGENT_ARG_MARKER = "$$YJP$$";


    public static final long FLAG_BIT_1 = 0x01L;
    public static final long FLAG_BIT_16 = 0x10L;


    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;


    public static final String UPTIME_NS_KEY = "uptime_ns";
    public static final String UPTIME_NS_END_KEY = UPTIME_NS_KEY + ".end";
    public static final String EXCEPTION_STRING_KEY = "exception_str";
    public static final String THREAD_KEY = "thread";
    public static final String FRAME_KEY = "frame";
    public static final String RESOURCE_OBJECT_ID_KEY = "resource_object_id";
    public static final String CLASS_KEY = "Class";

    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final int BUFFER_SIZE_1MB = 1024 * 1024;

    public static final int DEFAULT_LIMIT = 0;

    public static final String ALL_SCOPE = "all";
    public static final String LOCALHOST_HOST = "localhost";

    public static final boolean IS_IBM_OR_OPENJ9;

    public static final int HEADER_SIZE = 8;
    public static final int MAX_NAME_LENGTH = 25;


    static {
        /*
         * Whether the VM is an IBM or OpenJ9 one
         */
        String v = Resources.VM_VENDOR.getOrDefault("");
        // A plain substring match: any vendor string containing "IBM" or "OpenJ9" sets the flag. A
        // missing vendor gives "" and false.
        IS_IBM_OR_OPENJ9 = v.contains("IBM") || v.contains("OpenJ9");
    }
}
