/*
 * Holds profiler constants and the paths and platform flags computed once during class
 * initialization. The home directory comes from the ALVERO_HOME environment variable, or else from
 * the user-home setting. The snapshot directory, the settings directory and the files inside it
 * are then derived from that home in textual order, so each static block and initializer depends
 * on those above it. Everything else is fixed names, keys, extensions, ports, flag bits and unit
 * factors.
 */
package com.alvero;

import com.alvero.files.FlagReader;
import com.alvero.files.NumberParser;
import com.alvero.files.OsType;
import com.alvero.files.StringUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization"})
public final class ProfilerConfig {

    @NotNull
    public static File settingsDirFor(@NotNull File homeDir) {
        // Settings always live in a .yjp subdirectory of the given home; for example, home H
        // yields H/.yjp.
        return new File(homeDir, ".yjp");
    }

    // These and the other constant-expression fields are inlined by javac into the code that reads
    // them. Changing a value therefore requires recompiling that code, not just this class.
    public static final boolean skipAgentCheck = false;
    public static final boolean forceLocalSettings = false;
    public static final boolean debugMode = false;
    public static final boolean verboseLogging = false;
    public static final boolean useDefaultHome = true;
    public static final boolean disableTelemetry = false;

    public static final String snapshotExtension = ".snapshot";
    public static final String hprofExtension = ".hprof";
    public static final String phdExtension = ".phd";
    public static final String jfrExtension = ".jfr";

    public static final String heapSnapshotExtension = ".heapsnapshot";
    public static final String logExtension = ".log";


    public static final File defaultHome = new File(FlagReader.userHome.value());
    public static final File alveroHome;
    public static final boolean homeFromEnv;

    static {
        // If reading the environment throws, homeEnv stays null and the environment is treated as
        // giving no home.
        String homeEnv = null;
        try {
            homeEnv = System.getenv("ALVERO_HOME");
        } catch (Throwable t) {
            // the environment may be inaccessible
        }
        // A blank ALVERO_HOME counts as unset, so the home comes from FlagReader.homeSetting
        // instead.
        homeFromEnv = !StringUtils.isNullOrEmpty(homeEnv);

        if (!homeFromEnv) {
            homeEnv = FlagReader.userHome.value();
        }
        // Without ALVERO_HOME this names the same directory as defaultHome, since both read
        // FlagReader.userHome.
        alveroHome = new File(homeEnv);
    }

    // The only non-final static field in this class, so other code can redirect snapshots after
    // initialization.
    public static File snapshotDir;

    public static final File settingsDir;

    static {
        // Falls back to /tmp when the home directory is not usable and ALVERO_HOME is not set
        if (!ProfilerConfig.isWindows && !homeFromEnv && (!alveroHome.isDirectory() || !alveroHome.canWrite())) {
            snapshotDir = new File("/tmp");
        } else {
            snapshotDir = new File(alveroHome, "Snapshots");
        }

        settingsDir = settingsDirFor(alveroHome);
    }

    // This and the following files are built from settingsDir, which the static block above has
    // already assigned because static initialization follows declaration order.
    @NotNull
    public static final File tracingFile = new File(settingsDir, "tracing_2022.txt");

    @NotNull
    public static final File samplingFile = new File(settingsDir, "sampling_2022.txt");

    @NotNull
    public static final File snapshotDirFile = new File(settingsDir, "snapshotdir.txt");

    @NotNull
    public static final File deadlockIgnoreFile = new File(settingsDir, "deadlock_ignore_list.json");

    @NotNull
    public static final File repositoriesDir = new File(settingsDir, "repositories");

    @NotNull
    public static final String javaVendorInfo = FlagReader.vendor.value();

    public static final boolean isWindows = OsType.getCurrent().isWindows();
    public static final boolean isMacOs = OsType.getCurrent().isMac();
    public static final boolean isUnixLike = !OsType.getCurrent().isWindows();
    public static final boolean isLinux = OsType.getCurrent().isLinux();

    @NotNull
    public static final String osName = FlagReader.osName.value();

    // Relies on osName being initialized just above; NumberParser takes the major version from
    // that string.
    public static final int osVersionNumber = NumberParser.parseMajorVersion(osName);

    @NotNull
    public static final String lineSeparator = isWindows ? "\r\n" : "\n";

    public static final boolean isIbmOrOpenJ9;

    static {
        String vmInfo = FlagReader.vmInfo.getOrDefault("");
        // A missing VM info property reads as empty, so both substring checks fail and the flag is
        // false.
        isIbmOrOpenJ9 = vmInfo.contains("IBM") || vmInfo.contains("OpenJ9");
    }

    @NotNull
    public static final String productName = "AlveRo Java Profiler";
    @NotNull
    public static final String productNameWithVersion = "AlveRo Java Profiler 2024.9";
    public static final String versionLabel = "AlveRo Java Profiler 2024.9-b162";
    public static final String versionString = versionLabel;
    public static final String errorTitle = "Error - " + versionString;
    public static final String warningTitle = "Warning - " + versionString;
    public static final String internalErrorTitle = "Internal Error - " + versionString;

    public static final int minPort = 10001;
    public static final int maxPort = 10010;

    // The leading empty string makes this a string concatenation. Without it, minPort + '-' would
    // add the char code 45 and give the int 10046. With it, the value is "10001-10010".
    public static final String portRange = "" + minPort + '-' + maxPort;
    public static final String markerPrefix = "$$YJP$$";
    public static final String buildStamp = "202412291151";
    // Each flag value is a distinct power of two (bits 0, 3, 4, 5, 9, 12, 13, 14 and 15), so flags
    // can be combined with bitwise OR without overlapping.
    public static final long flagOne = 1L;
    public static final long flagEight = 8L;
    public static final long flagSixteen = 16L;
    public static final long flagThirtyTwo = 32L;

    public static final long flagFiveHundredTwelve = 512L;
    public static final long flagFourThousandNinetySix = 4096L;
    public static final long flagEightThousandNinetyTwo = 8192L;
    public static final long flagSixteenThousandAndThirtyFour = 16384L;
    public static final long flagThirtyTwoThousand = 32768L;
    public static final String agentNamePrefix = "YJPAgent-";

    public static final int levelZero = 0;
    public static final int levelOne = 1;
    public static final int levelTwo = 2;
    public static final int levelThree = 3;
    public static final int levelFour = 4;
    public static final int levelFive = 5;

    public static final String uptimeNsKey = "uptime_ns";
    public static final String uptimeNsEndKey = "uptime_ns.end";
    public static final String exceptionStringKey = "exception_str";
    public static final String threadKey = "thread";
    public static final String frameKey = "frame";
    public static final String resourceObjectIdKey = "resource_object_id";

    public static final String classKey = "Class";

    // Conversion factors to nanoseconds. They are long because, for example, 3 seconds times
    // nanosPerSecond is 3,000,000,000 ns, which exceeds the int range.
    public static final long nanosPerSecond = 1000000000L;
    public static final long nanosPerMillisecond = 1000000L;
    public static final long nanosPerMicrosecond = 1000L;
    public static final long nanosPerHundredth = 100L;

    // Equals 1024 * 1024 bytes.
    public static final int oneMegabyte = 1048576;

    public static final int zeroValue = 0;

    public static final String allKey = "all";

    public static final String localhostName = "localhost";

    public static final int pointerSize = 8;
    public static final int magicNumber23 = 23;
}
