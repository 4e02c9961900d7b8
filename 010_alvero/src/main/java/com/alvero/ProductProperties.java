/*
 * Holds compile-time constants for the product's names, its version in year.month, three- and
 * four-number forms, the agent and launcher names, the settings directory, the help location and
 * build identifiers. Other code reads them directly; CurrentAppVersion, for instance, parses the
 * three-number version.
 */
package com.alvero;

public final class ProductProperties {
  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  public static final String APP_RELEASE_NAME = APP_SHORT_NAME + " " + "2026.3";
  /**
   * This forward reference compiles because it is qualified with the class name. Since every
   * operand is a constant expression, the value is the complete version string, not one built from
   * null.
   */
  public static final String APP_FULL_NAME = APP_SHORT_NAME + " " + ProductProperties.APP_VERSION_AS_3_NUMBERS;
  public static final String APP_NAME_UNINSTALL_PREFIX = APP_SHORT_NAME + " " + ProductProperties.APP_VERSION_YEAR_DOT_MONTH;
  public static final String APP_VERSION_AS_3_NUMBERS = "2026.3.155";
  public static final String APP_VERSION_YEAR_DOT_MONTH = "2026.3";
  /**
   * Appends a zero fourth part, so 2026.3.155 becomes 2026.3.155.0.
   */
  public static final String APP_VERSION_AS_4_NUMBERS = APP_VERSION_AS_3_NUMBERS+".0";
  public static final boolean Y_YJP = true;
  public static final boolean Y_YM = false;
  public static final boolean Y_YJS = false;
  public static final boolean Y_YNP = false;
  public static final String AGENT_NAME = "yjpagent";
  public static final String APP_SETTINGS_DIR_NAME = ".yjp";
  /**
   * The help path holds only the year.month part of the version, so every build of one release
   * shares it; HELP_BASE_URL puts a host in front of it.
   */
  public static final String HELP_BASE_RELATIVE_URL = "/docs/java-profiler/" + APP_VERSION_YEAR_DOT_MONTH + "/help";
  public static final String HELP_BASE_URL = "https://www.profiler-docs.example" + HELP_BASE_RELATIVE_URL;
  public static final String LICENSE_VERSION = "1.9";
  public static final long BUILD_TS = 1774878372909L;
  public static final String EVAL_PRODUCT = "yjp_2026_3";
  public static final String LAUNCHER_NAME = "profiler";
  public static final String IDE_CONFIG = "ide2026_3.txt";
  public static final String MAC_APP_NAME = APP_SHORT_NAME;
  public static final boolean RUNNING_FROM_SOURCES = false;
  public static final String GIT_COMMIT = "233e0c0b2f42b3cd41a0aa2b1d9a3313cd9cc381";
}
