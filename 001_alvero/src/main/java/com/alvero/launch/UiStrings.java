/*
 * Holds fixed English text constants: labels for the UI-launch option, the CPU profiling modes,
 * other startup options and JVM architecture selection, plus the message shown when the
 * architecture cannot be detected.
 */
package com.alvero.launch;

public final class UiStrings {
    public static final String AUTO_LAUNCH_UI_LABEL = "Automatically launch the profiler UI";
    public static final String STARTUP_CPU_PROFILING = "Startup with CPU profiling";
    public static final String SAMPLING = "Sampling";
    public static final String ASYNC_CPU_SAMPLING = "Async. CPU sampling";
    public static final String ASYNC_PERIODIC_SAMPLING = "Async. periodic sampling";
    public static final String TRACING = "Tracing";
    public static final String CALL_COUNTING = "Call counting";
    public static final String OTHER_STARTUP_OPTIONS =
            "Other startup options (comma separated if multiple; see Help for detail):";
    public static final String JVM_ARCHITECTURE_TITLE = "JVM Architecture Selection";
    public static final String JVM_ARCHITECTURE_LABEL = "JVM architecture selection";
    public static final String ARCH_OVERRIDE_HINT = "Change in case of the \"Could not find agent library\" error:";
    public static final String DETECT_AUTOMATICALLY = "Detect automatically";
    public static final String JVM_USED_SUFFIX = " JVM is used to run the profiled application";
    /**
     * Embedded newline characters split the message into lines, and the concatenated parts are
     * joined at compile time into one constant.
     */
    public static final String LAUNCH_ARCH_ERROR =
            "Cannot launch: failed to detect JVM architecture\nin order to supply appropriate profiler agent version.\n\nTo solve the problem, "
                    + "explicitly set the JVM architecture\nin the Acme plugin configuration settings.";
}
