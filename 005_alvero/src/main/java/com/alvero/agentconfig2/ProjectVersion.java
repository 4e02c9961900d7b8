/*
 * Immutable pair of an IDE project name and a raw JVM version string, as produced by
 * IdeCommandParser. versionNumber parses the string through JavaVersion, and toString quotes both
 * fields.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.util.JavaVersion;
import com.alvero.files.StringUtils;

public class ProjectVersion {
	@NotNull
	public final String project;
	@NotNull
	public final String version;

	public ProjectVersion(@NotNull String project, @NotNull String version) {
		this.project = project;
		this.version = version;
	}

	public int versionNumber() {
		return JavaVersion.getJavaVersion(version);
	}

	@Override
	public String toString() {
		return "[project=" + StringUtils.quote(project) +
				", version=" + StringUtils.quote(version) +
				"]";
	}
}
