/*
 * String keys for the Maven probes: event kind names passed to startEvent and endEvent, and field
 * names appended to those events.
 */
package com.alvero.probes.youmonitor;

public final class MavenConstants {
    public static final String EVENT_MAVEN_SESSION = "mavenSession";
    public static final String EVENT_MAVEN_PROJECT = "mavenProject";
    public static final String EVENT_MAVEN_MOJO = "mavenMojo";
    public static final String EVENT_MAVEN_FORK = "mavenFork";
    public static final String EVENT_MAVEN_FORKED_PROJECT = "mavenForkedProject";
    public static final String BUILD_BASE_DIRECTORY = "dir";
    public static final String BUILD_GOALS = "goals";
    public static final String BUILD_POM_FILE_PATH = "path";
    public static final String MOJO_ARTIFACT = "artifact";
    public static final String MOJO_EXE_GOAL = "exeGoal";
    public static final String MOJO_GOAL = "goal";
    public static final String MOJO_EXECUTION_ID = "id";
    public static final String MOJO_LIFECYCLE = "lifecycle";
    public static final String MOJO_PHASE = "phase";
    public static final String MOJO_PLUGIN = "plugin";
    public static final String MOJO_VERSION = "version";
    /**
     * PROJECT_ARTIFACT equals MOJO_ARTIFACT and PROJECT_PATH equals BUILD_POM_FILE_PATH; each pair
     * is written into different event kinds, project versus fork and project versus session, so
     * the shared names never meet in one event.
     */
    public static final String PROJECT_ARTIFACT = "artifact";
    public static final String PROJECT_GROUP = "group";
    public static final String PROJECT_NAME = "name";
    public static final String PROJECT_PATH = "path";
    public static final String PROJECT_VERSION = "ver";
}
