/*
 * Names of the Gradle build and task event types and of the JSON fields that the Gradle probes
 * write into them.
 */
package com.alvero.probes.youmonitor;

public final class GradleConstants {
  public static final String BUILD_FILE = "buildFile";
  public static final String EVENT_GRADLE_BUILD = "gradleBuild";
  public static final String EVENT_GRADLE_TASK = "gradleTask";
  public static final String ROOT_DIR = "rootDir";
  public static final String ROOT_PROJECT = "rootProject";
  public static final String TASK_PATH = "path";
  public static final String TASK_SKIP_MESSAGE = "skipMessage";
  public static final String TASK_SKIPPED_FLAG = "skipped";
}
