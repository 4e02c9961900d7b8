/*
 * Accumulates an IDE project name and a JVM version from prefixed text commands, then hands both
 * out together and resets them.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.files.StringUtils;

public class IdeCommandParser {
	@NotNull
	private String ideProjectName = "", jvmVersion = "";

	/**
	 * Returns "OK" for either recognized prefix and stores the rest of the command; null means the
	 * command is not for this parser.
	 */
	@Nullable
	public String applyCommand(@NotNull String command) {
		String prefix = "set_ide_project_name ";
		if (command.startsWith(prefix)) {
			ideProjectName = StringUtils.removePrefix(command, prefix);
			return "OK";
		}
		prefix = "set_jvm_version_number ";
		if (command.startsWith(prefix)) {
			jvmVersion = StringUtils.removePrefix(command, prefix);
			return "OK";
		}
		return null;
	}

	@NotNull
	public ProjectVersion consumeProject() {
		ProjectVersion result = new ProjectVersion(ideProjectName, jvmVersion);
		ideProjectName = "";
		jvmVersion = "";
		return result;
	}
}
