/*
 * Constants plus values computed once at class load: file extensions, home and snapshot
 * directories, a port range, and OS, Java and VM detection. Field initializers and the two static
 * blocks run in textual order, so the first block sees later fields at their defaults. The first
 * block resolves homeDir and snapshotDir; the second fills the platform, Java version, line
 * separator and vendor fields.
 */
package com.alvero;

import com.alvero.checks.NotNull;
import com.alvero.util.JavaVersion;
import com.alvero.util.OperatingSystem;
import com.alvero.util.StringUtils;
import com.alvero.util.SystemProperties;

import java.io.File;

public final class ProfilerConfig {

// ==== FILE EXTENSIONS ====

	public static final String snapshotExtension = ".snapshot";
	public static final String hprofExtension = ".hprof";
	public static final String phdExtension = ".phd";
	public static final String jfrExtension = ".jfr";
	public static final String heapSnapshotExtension = ".heapsnapshot";
	public static final String logExtension = ".log";

// ==== HOME DIR ====

	public static final boolean homeFromEnv;

	public static final File homeDir;
	/**
	 * Always the user home property, even when ALVERO_HOME overrides homeDir.
	 */
	public static final File rootDir = new File(SystemProperties.USER_HOME.value());

	/**
	 * The only non-final field here, so code elsewhere may replace the directory chosen below.
	 */
	public static File snapshotDir;

	static {
		// Starts null so a throwing getenv leaves it null and the fallback below applies.
		String home = null;
		try {
			home = System.getenv("ALVERO_HOME");
		} catch (Throwable ignored) {
			// fall back to the user home below
		}
		// An unset variable, or one StringUtils.isEmpty reports empty, falls back to the user
		// home.
		homeFromEnv = !StringUtils.isEmpty(home);

		if (!homeFromEnv) {
			home = SystemProperties.USER_HOME.value();
		}
		// The ALVERO_HOME value when set, otherwise the user.home property.
		homeDir = new File(home);

		// isWindows is not yet initialized at this point
		if (!ProfilerConfig.isWindows && !homeFromEnv && (!homeDir.isDirectory() || !homeDir.canWrite())) {
			// Reached when no variable is set and the user home is missing or not writable, e.g. a
			// read-only home sends snapshots to /tmp.
			snapshotDir = new File("/tmp");
		} else {
			// Snapshots go in a subfolder of homeDir whenever ALVERO_HOME is set.
			snapshotDir = new File(homeDir, "Snapshots");
		}
	}

	public static final int minPort = 10001;
	public static final int maxPort = 10010;

	/**
	 * The int plus "-" becomes a string first, giving "10001-10010": ten ports, both ends
	 * inclusive.
	 */
	public static final String portRange = minPort + "-" + maxPort;

// ==== PLATFORM DETECTION ====

	@NotNull
	public static final String productName;
	public static final boolean settingOne;

	public static final boolean settingTwo;

	public static final boolean isWindows;

// ==== JAVA VERSION ====

	@NotNull
	public static final String agentPath;

	public static final int agentPathLength;

// ==== MISC ====

	public static final String delimiter = "$$YJP$$";

	public static final int modeNone = 0;
	public static final int modeOne = 1;
	public static final int modeTwo = 2;
	public static final int modeThree = 3;
	public static final int modeFour = 4;
	public static final int modeFive = 5;

	@NotNull
	public static final String lineSeparator;

	public static final String uptimeNsKey = "uptime_ns";
	public static final String uptimeEndKey = "uptime_ns.end";
	public static final String exceptionKey = "exception_str";
	public static final String threadKey = "thread";
	public static final String frameKey = "frame";
	public static final String resourceObjectIdKey = "resource_object_id";

	public static final String classKey = "Class";

	public static final int bufferSize = 1024 * 1024;

	public static final int defaultValue = 0;

	public static final String allKeyword = "all";

// ==== VM ENGINE DETECTION ====

	/**
	 * Non-standard VM implementation
	 */
	public static final boolean isIbmOrOpenJ9;

	static {
		productName = SystemProperties.OS_NAME.value();
		settingOne = OperatingSystem.getCurrent().isLinux();
		settingTwo = OperatingSystem.getCurrent().isMac();
		isWindows = OperatingSystem.getCurrent().isWindows();
		agentPath = SystemProperties.JAVA_VERSION.value();
		// Parsed from the raw version string assigned on the line above, so it must stay after
		// that assignment.
		agentPathLength = JavaVersion.parseMajor(agentPath);
		// Must follow the isWindows assignment: Windows gets "\r\n", every other system "\n".
		lineSeparator = isWindows ? "\r\n" : "\n";

		// A missing vendor gives "", which contains neither token, so isIbmOrOpenJ9 is false;
		// matching is a case-sensitive substring test.
		final String vendor = SystemProperties.JAVA_VM_VENDOR.valueOrDefault("");
		isIbmOrOpenJ9 = vendor.contains("IBM") || vendor.contains("OpenJ9");
	}

// ==== HOST NAMES ====

	public static final String localHostName = "localhost";

// ==== MISC STUFF ====

	public static final int byteBits = 8;

	public static final int alphabetSize = 26;
}
