/*
 * Holds fixed product identity and build values: display names, version strings in several
 * formats, the settings directory name, help paths and build metadata, all as compile-time
 * constants. The version fields have to agree with each other. APP_FULL_NAME appends the build
 * number 176 to the release name, and APP_VERSION_AS_4_NUMBERS appends ".0" to the three-number
 * form.
 */
package com.alvero;

public final class ProductProperties {

    public static final String AGENT_NAME = "yjpagent";

    // for displaying full release name
    public static final String APP_RELEASE_NAME = "AlveRo Java Profiler 2026.3";

    // for displaying full version
    public static final String APP_FULL_NAME = APP_RELEASE_NAME + "." + 176;

    public static final String APP_NAME_UNINSTALL_PREFIX = "AlveRo Java Profiler 2026.3";
    public static final String APP_SETTINGS_DIR_NAME = ".yjp";
    public static final String APP_SHORT_NAME = "AlveRo Java Profiler";

    public static final String HELP_BASE_RELATIVE_URL = "/docs/java-profiler/2026.3/help";
    public static final String HELP_BASE_URL = "https://www.vendor.example" + HELP_BASE_RELATIVE_URL;
    public static final String LICENSE_VERSION = "1.9";
    public static final String LAUNCHER_NAME = "profiler";
    public static final String APP_VERSION_AS_3_NUMBERS = "2026.3.176";
    /**
     * For example, 2026.3.176 becomes 2026.3.176.0.
     */
    public static final String APP_VERSION_AS_4_NUMBERS = "2026.3.176" + ".0";
    public static final String APP_VERSION_YEAR_DOT_MONTH = "2026.3";
    public static final String EVAL_PRODUCT = "yjp_2026_3";
    public static final String MAC_APP_NAME = "AlveRo Java Profiler";
    public static final String IDE_CONFIG = "ide2026_3.txt";

    public static final String GIT_COMMIT = "c451450b11c9a08c82ec257b37ddc505b8253cfe";
    public static final long BUILD_TS = 1785758037307L;

    /**
     * Flags that mark which product variant this build is; in this build only Y_YJP is true.
     */
    public static final boolean Y_YJP = true;
    public static final boolean Y_YJS = false;
    public static final boolean Y_YM = false;
    public static final boolean Y_YNP = false;

    public static final boolean RUNNING_FROM_SOURCES = false;

}
