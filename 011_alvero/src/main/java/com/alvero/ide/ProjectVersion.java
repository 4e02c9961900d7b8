package com.alvero.ide;

import com.alvero.util.JavaVersion;
import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;

/**
 * Pairs a project name with a version string, as assembled by SettingsParser.
 */
public class ProjectVersion {
  public @NotNull final String projectName;
  public @NotNull final String version;

  public ProjectVersion(@NotNull String projectName, @NotNull String version) {
    this.projectName = projectName;
    this.version = version;
  }

  /**
   * The Java version number that the version string gives; the project name plays no part.
   */
  public int versionNumber() {
    return JavaVersion.getJavaVersion(version);
  }

  @Override
  public String toString() {
    return "[project=" + StringUtils.quote(projectName) + ", version=" + StringUtils.quote(version) + "]";
  }
}
