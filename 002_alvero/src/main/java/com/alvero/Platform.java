/*
 * Collects process-wide constants that are computed once when the class loads: feature switches
 * read from system properties, home and configuration file locations, operating system and Java
 * version checks, product title strings, property key names and numeric values. Every field is
 * static final, so each value reflects the system properties and environment present at class
 * initialisation, and later changes are not seen. Fields and the static block initialise in
 * textual order, so a field may only use values declared above it.
 */
package com.alvero;

import java.io.File;

public final class Platform {
  /**
   * Only the exact lowercase string "true" enables the switch; "TRUE", "yes" or an absent property
   * all give false.
   */
  public static final boolean clrEnabled = "true".equals(System.getProperty("alvero.clr", ""));
  public static final boolean eapEnabled = "true".equals(System.getProperty("alvero.eap", ""));

  public static final String snapshotExtension = ".snapshot";
  public static final String hprofExtension = ".hprof";
  public static final String indexExtension = ".index";

  /**
   * Built directly from user.home and independent of ALVERO_HOME, unlike alveroHomeDir below.
   */
  public static final File userHomeDir = new File(System.getProperty("user.home"));
  public static final File alveroHomeDir;
  public static final File snapshotsDir;
  public static final File yjpDir;
  public static final File configDir;

  public static final File tracingFile;
  public static final File samplingFile;
  public static final File snapshotDirFile;

  static {
    String dir = null;
    // getenv may throw a SecurityException under a security manager; catching Throwable leaves dir
    // null so the user.home fallback applies.
    try {
      dir = System.getenv("ALVERO_HOME");
    } catch (Throwable ignored) {
    }
    // An unset or empty ALVERO_HOME falls back to user.home, so every directory below always has
    // a parent.
    if (dir == null || dir.isEmpty()) {
      dir = System.getProperty("user.home");
    }
    // With ALVERO_HOME=/opt/a the paths become /opt/a/Snapshots, /opt/a/.yjp/config and
    // /opt/a/.yjp/tracing.txt; configDir and the three text files all sit inside yjpDir.
    alveroHomeDir = new File(dir);
    snapshotsDir = new File(alveroHomeDir, "Snapshots");
    yjpDir = new File(alveroHomeDir, ".yjp");
    configDir = new File(yjpDir, "config");
    tracingFile = new File(yjpDir, "tracing.txt");
    samplingFile = new File(yjpDir, "sampling.txt");
    snapshotDirFile = new File(yjpDir, "snapshotdir.txt");
  }

  public static final String osName = System.getProperty("os.name");

  /**
   * Each check lowercases os.name and matches only its start, so "Windows Server" matches
   * isWindows, while a name that contains the text elsewhere does not.
   */
  public static final boolean isWindows = osName.toLowerCase().startsWith("windows");
  public static final boolean isLinux = osName.toLowerCase().startsWith("linux");
  public static final boolean isSunOs = osName.toLowerCase().startsWith("sunos");
  public static final boolean isMacOsX = osName.toLowerCase().startsWith("mac os x");
  public static final boolean isFreeBsd = osName.toLowerCase().startsWith("freebsd");
  public static final boolean isHpUx = osName.toLowerCase().startsWith("hp-ux");
  public static final boolean isAix = osName.toLowerCase().startsWith("aix");

  /**
   * Exact match: "arm" gives true, while "armv7" or "aarch64" give false; a missing os.arch also
   * gives false.
   */
  public static final boolean isArm = "arm".equals(System.getProperty("os.arch"));
  /**
   * Substring match with an empty default, so "ppc64" and "ppc64le" both count and a missing
   * os.arch gives false.
   */
  public static final boolean isPowerPc = System.getProperty("os.arch", "").contains("ppc");

  public static final String javaVersion = System.getProperty("java.version");
  /**
   * Compares version strings character by character: "1.7.0_80" against "1.6" differs at the third
   * character, where '7' > '6', so both flags are true; "1.6.0_45" starts with "1.6" and is
   * longer, so it counts as 1.6 or later.
   */
  public static final boolean isJava6OrLater = javaVersion.compareTo("1.6") >= 0;
  public static final boolean isJava7OrLater = javaVersion.compareTo("1.7") >= 0;

  /**
   * Reads isMacOsX and javaVersion, which must stay declared above this line to be set when it
   * runs.
   */
  public static final boolean isMacJava6 = isMacOsX && javaVersion.startsWith("1.6");

  /**
   * The fallback applies only if line.separator is unset; it relies on isWindows already being
   * initialised, which the declaration order guarantees.
   */
  public static final String lineSeparator = System.getProperty("line.separator", isWindows ? "\r\n" : "\n");

  public static final String javaVersionProp = "java.version";
  public static final String javaVendorProp = "java.vendor";

  public static final boolean isDemo = "true".equals(System.getProperty("yjp.demo"));
  public static final String productBaseName = "Sample Profiler";
  /**
   * Demo mode drops the build suffix, and the four titles below copy this value at class load, so
   * yjp.demo must be set before the class is first used.
   */
  public static final String productNameWithBuild = isDemo ? productBaseName : productBaseName + " 2014 build 14124";
  public static final String demoProductName = productBaseName + " 2014";
  public static final String productTitle = productNameWithBuild;
  public static final String errorTitle = "Error - " + productNameWithBuild;
  public static final String warningTitle = "Warning - " + productNameWithBuild;
  public static final String internalErrorTitle = "Internal Error - " + productNameWithBuild;

  /**
   * Ten consecutive ports, 10001 through 10010, in ascending order.
   */
  public static final int[] knownPorts = {
      10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010
  };

  public static final int buildNumber = readBuildNumber();

  /**
   * Any parse failure yields 0 instead of an exception, so class initialisation cannot fail at
   * this field.
   */
  private static int readBuildNumber() {
    try {
      return Integer.parseInt("14124");
    } catch (Exception e) {
      return 0;
    }
  }

  public static final String yjpMarker = "$$YJP$$";

  public static final String buildDate = "201503271511";

  public static final String javaVmNameProp = "java.vm.name";
  public static final String javaVmVersionProp = "java.vm.version";
  public static final String javaVmVendorProp = "java.vm.vendor";
  public static final String yjpInputArgumentsProp = "yjp.input.arguments";
  public static final String classPathProp = "java.class.path";
  public static final String libraryPathProp = "java.library.path";
  public static final String bootClassPathProp = "yjp.boot.class.path";
  public static final String clrVersionProp = "yjp.clr.version";
  public static final String silverlightVersionProp = "yjp.silverlight.version";
  public static final String commandLineProp = "yjp.command.line";
  public static final String osNameProp = "os.name";
  public static final String osNameYjpProp = "os.name.yjp";
  public static final String osArchProp = "os.arch";
  public static final String osVersionProp = "os.version";
  public static final String osVersionYjpProp = "os.version.yjp";
  public static final String vmStartTimeProp = "yjp.vm.starttime";

  public static final String collectorNamePrefix = "collector.name.";
  public static final String memPoolNamePrefix = "mem.pool.name.";
  public static final String memPoolTypePrefix = "mem.pool.type.";
  public static final String memPoolCountProp = "mem.pool.count";
  public static final String telecMemPoolInitPrefix = "telec.mem.pool.init.";
  public static final String telecMemPoolMaxPrefix = "telec.mem.pool.max.";
  public static final String eventTableDescPrefix = "event.table.description.";

  public static final int protocolVersion = 20140717;
  public static final int legacyProtocolVersion = 20071015;

  /**
   * Single-bit long masks; combining them with | and testing with & works per bit, for example
   * flagBit0 | flagBit9 is 1 + 512 = 513.
   */
  public static final long flagBit0 = 1L << 0;
  public static final long flagBit3 = 1L << 3;
  public static final long flagBit4 = 1L << 4;
  public static final long flagBit5 = 1L << 5;
  public static final long flagBit9 = 1L << 9;
  public static final long flagBit12 = 1L << 12;
  public static final long flagBit13 = 1L << 13;
  public static final long flagBit14 = 1L << 14;
  public static final long flagBit15 = 1L << 15;
  public static final int constOne = 1;
  public static final int constEight = 8;
  public static final int constSixteen = 16;
  public static final int constTwo = 2;
  public static final int constOneTwentyEight = 128;
  public static final int constZero = 0;
  public static final int constOneAlt = 1;
  public static final int constTwoAlt = 2;
  public static final int constThree = 3;
  public static final int constFour = 4;
  public static final int constFive = 5;
  public static final String uptimeNsKey = "uptime_ns";
  public static final String uptimeNsEndKey = "uptime_ns.end";
  public static final String exceptionStrKey = "exception_str";
  public static final String threadKey = "thread";
  public static final String frameKey = "frame";
  public static final String resourceObjectIdKey = "resource_object_id";
  public static final String classKey = "Class";
  public static final int constOneTwentyEightAlt = 128;
  public static final int constSeventeen = 17;
  public static final int constThirtyTwo = 32;
  /**
   * Integer division truncates: 2,500,000 ns divided by nanosPerMilli gives 2 ms, and 1,500 µs
   * divided by microsPerMilli gives 1 ms.
   */
  public static final long nanosPerMilli = 1000000L;
  public static final long microsPerMilli = 1000L;
  public static final boolean enabledByDefault = true;
  public static final String fakeRootMarker = "fake_string_for_as_root";
  public static final char approxChar = '\u2248';
  public static final char geChar = (char) 0x2265;
  public static final char leChar = (char) 0x2264;
  /**
   * Adding a char to the String " " concatenates, giving a two-character string; with the char ' '
   * instead, the sum would be an int.
   */
  public static final String approxPrefix = approxChar + " ";
  public static final String geqPrefix = geChar + " ";
  /**
   * True on any of three systems; it reads flags initialised earlier, so it must stay below them.
   */
  public static final boolean isSpecialOs = isMacOsX || isSunOs || isHpUx;
  public static final int constZeroAlt = 0;
}
