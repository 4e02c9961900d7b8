/*
 * Collects a project name and a JVM version from command lines, one line at a time, then hands
 * them over as a ProjectVersion.
 */
package com.alvero.ide;

import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

public class SettingsParser {
  private @NotNull String projectName = "";
  private @NotNull String jvmVersion = "";

  /**
   * Returns "OK" for a recognised command and null otherwise; each prefix includes its trailing
   * space, and a repeated command overwrites the earlier value.
   */
  public @Nullable String parseLine(@NotNull String line) {
    String projectNamePrefix = "set_ide_project_name ";
    if (line.startsWith(projectNamePrefix)) {
      projectName = StringUtils.removePrefix(line, projectNamePrefix);
      return "OK";
    }

    String jvmVersionPrefix = "set_jvm_version_number ";
    if (line.startsWith(jvmVersionPrefix)) {
      jvmVersion = StringUtils.removePrefix(line, jvmVersionPrefix);
      return "OK";
    }

    return null;
  }

  /**
   * Both fields are reset to empty, so each build starts from scratch.
   */
  public @NotNull ProjectVersion build() {
    ProjectVersion projectVersion = new ProjectVersion(projectName, jvmVersion);
    projectName = "";
    jvmVersion = "";
    return projectVersion;
  }
}
