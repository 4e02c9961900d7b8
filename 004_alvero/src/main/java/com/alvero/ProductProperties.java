/*
 * Holds the product's naming strings, its build version in several formats, help locations and
 * build flags. Every field is static final and set from a literal, so javac inlines these values
 * into the classes that read them, and those classes must be recompiled when a value changes.
 */
package com.alvero;

public final class ProductProperties {
  public static final String APP_FULL_NAME = "AlveRo Java Profiler 2025.9-b191";
  public static final String LICENSE_SERVER_FULL_NAME =
      "AlveRo License Server 2025.9-b191";
  public static final String APP_NAME_UNINSTALL_PREFIX = "AlveRo Java Profiler 2025.9";

  public static final String AGENT_NAME = "yjpagent";
  public static final String APP_RELEASE_NAME = "AlveRo Java Profiler 2025.9";
  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  public static final String APP_SETTINGS_DIR_NAME = ".yjp";
  public static final String LAUNCHER_NAME = "profiler";
  /**
   * CurrentAppVersion parses this string when it initializes, so it must stay in a form that
   * AppVersion.parse accepts.
   */
  public static final String APP_VERSION_AS_3_NUMBERS = "2025.9.191";
  /**
   * Repeats the three-number version with a fourth component appended, so the two strings share
   * their leading parts.
   */
  public static final String APP_VERSION_AS_4_NUMBERS = "2025.9.191.0";
  public static final String APP_VERSION_YEAR_DOT_MONTH = "2025.9";
  public static final String HELP_BASE_URL =
      "https://www.profiler-docs.example/docs/java-profiler/2025.9/help";
  public static final String HELP_BASE_RELATIVE_URL = "/docs/java-profiler/2025.9/help";
  public static final String LICENSE_VERSION = "1.8";
  public static final String BUILT_ON = "March 3, 2026";
  public static final String IDE_CONFIG = "ide2025_9.txt";
  public static final String MAC_APP_NAME = "AlveRo Java Profiler";
  public static final String EVAL_PRODUCT = "yjp_2025_9";
  public static final boolean Y_YJP = true;
  public static final boolean Y_YNP = false;
  public static final boolean Y_YJS = false;
  public static final boolean Y_YM = false;
  public static final boolean RUNNING_FROM_SOURCES = false;
}
