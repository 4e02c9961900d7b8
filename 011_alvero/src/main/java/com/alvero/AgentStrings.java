/*
 * Holds the product's fixed identity strings, project file extension, documentation paths and
 * feature switches as compile-time constants. Because they are constants, javac copies each value
 * into any class that reads it, so a changed value reaches those classes only when they are
 * recompiled. AgentVersion parses VERSION_STRING into an AppVersion, so that string must stay in a
 * form AppVersion.parse accepts.
 */
package com.alvero;

public final class AgentStrings {
    public static final String AGENT_NAME = "yjpagent";
    public static final String PRODUCT_FULL_NAME_BUILD = "Sample Java Profiler 2025.9-b191";
    public static final String PRODUCT_NAME_VERSION = "Sample Java Profiler 2025.9";
    public static final String PRODUCT_NAME_DISPLAY = "Sample Java Profiler 2025.9";
    public static final String PROJECT_FILE_EXTENSION = ".yjp";
    public static final String PRODUCT_NAME = "Sample Java Profiler";
    public static final String VERSION_STRING = "2025.9.191";
    public static final String VERSION_STRING_FULL = "2025.9.191.0";
    public static final String VERSION_SHORT = "2025.9";
    public static final String RELEASE_DATE = "March 3, 2026";
    public static final String PACKAGE_TAG = "yjp_2025_9";
    public static final String DOCS_PATH = "/docs/java-profiler/2025.9/help";
    public static final String DOCS_URL = "https://www.sample.example/docs/java-profiler/2025.9/help";
    public static final String IDE_HELP_FILE = "ide2025_9.txt";
    public static final String PROFILER_CATEGORY = "profiler";
    public static final String LICENSE_SERVER_NAME = "Sample License Server 2025.9-b191";
    public static final String MIN_JAVA_VERSION = "1.8";
    public static final String PRODUCT_TITLE = "Sample Java Profiler";

    /**
     * These switches are literal booleans, so a branch guarded by one whose value is false can be
     * left out at compile time.
     */
    public static final boolean FEATURE_DOTNET_PROFILER = false;
    public static final boolean FEATURE_AGENT_CONTROL = true;
    public static final boolean FEATURE_MIGRATION_ASSISTANT = false;
    public static final boolean FEATURE_BUILD_INFO = false;
    public static final boolean FEATURE_VALIDATION = false;
}
