package com.alvero.agentconfig2;

/**
 * Fixed user-interface texts for launch settings: the automatic UI launch option, manual JVM
 * architecture selection, and the message shown when the architecture cannot be detected.
 */
public final class UiStrings {
    public static final String autoLaunchLabel = "Automatically launch the profiler UI";
    public static final String archSelectionTitle = "JVM Architecture Selection";
    public static final String archSelectionDescription = "JVM architecture selection";
    public static final String wrongAgentHint = "Change in case of the \"Could not find agent library\" error:";
    public static final String detectAutomaticallyLabel = "Detect automatically";
    public static final String jvmUsedLabel = " JVM is used to run the profiled application";
    /**
     * Multi-line message separated by \n, with an empty line between the problem and the suggested
     * remedy.
     */
    public static final String cannotDetectArchError = "Cannot launch: failed to detect JVM architecture\n" +
            "in order to supply appropriate profiler agent version.\n" +
            "\n" +
            "To solve the problem, explicitly set the JVM architecture\n" +
            "in the Examplesoft plugin configuration settings.";
}
