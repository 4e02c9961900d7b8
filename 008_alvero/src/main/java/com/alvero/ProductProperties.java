/*
 * Holds the product build's constants: display names, release and full names, help locations, the
 * settings directory name, the three- and four-number version strings, and four boolean flags. As
 * static final fields set from literals, they are compile-time constants inlined into referencing
 * classes, so any class that uses them must be recompiled after an edit.
 */
package com.alvero;

public final class ProductProperties {

  public static final String LAUNCHER_NAME = "profiler";

  public static final String AGENT_NAME = "yjpagent";
  
  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  public static final String APP_FULL_NAME = "AlveRo Java Profiler 2025.9-b185";
  public static final String LICENSE_SERVER_FULL_NAME = "AlveRo License Server 2025.9-b185";

  public static final String APP_RELEASE_NAME = "AlveRo Java Profiler 2025.9";
  /**
   * The uninstall prefix is the release name itself, so the two cannot drift apart.
   */
  public static final String APP_NAME_UNINSTALL_PREFIX = APP_RELEASE_NAME;
      
  public static final String APP_SETTINGS_DIR_NAME = ".yjp";
  
  public static final String HELP_BASE_URL = "https://www.alvero.com/docs/java-profiler/2025.9/help";
  /**
   * This repeats the path part of HELP_BASE_URL and must be kept in step with it.
   */
  public static final String HELP_BASE_RELATIVE_URL = "/docs/java-profiler/2025.9/help";
  
  public static final boolean RUNNING_FROM_SOURCES = false;
  
  /**
   * CurrentAppVersion parses this value; its parts match the year.month and build number in
   * APP_FULL_NAME.
   */
  public static final String APP_VERSION_AS_3_NUMBERS = "2025.9.185";
  /**
   * This is the three-number version with a fourth part of zero appended.
   */
  public static final String APP_VERSION_AS_4_NUMBERS = "2025.9.185.0";
    
  public static final String APP_VERSION_YEAR_DOT_MONTH = "2025.9";
  
  public static final String MAC_APP_NAME = "AlveRo Java Profiler";
  
  public static final String LICENSE_VERSION = "1.8";
  
  public static final String BUILT_ON = "February 1, 2026";
    
  /**
   * Of these four flags, only Y_YJP is true.
   */
  public static final boolean Y_YJP = true;
  public static final boolean Y_YJS = false;
  public static final boolean Y_YNP = false;
  public static final boolean Y_YM = false;
  
  public static final String EVAL_PRODUCT = "yjp_2025_9";
  public static final String IDE_CONFIG = "ide2025_9.txt";
}
