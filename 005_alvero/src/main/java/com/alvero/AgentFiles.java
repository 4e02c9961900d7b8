/*
 * Agent file-name prefix plus a .yjp directory under ProfilerConfig.alveroHome and the
 * snapshotdir.txt file inside it.
 */
package com.alvero;

import com.alvero.checks.NotNull;

import java.io.File;

public final class AgentFiles {

	@NotNull
	public static final String agentPrefix = "YJPAgent-";

	@NotNull
	public static final File yjpDir = new File(ProfilerConfig.alveroHome, ".yjp");

	@NotNull
	public static final File snapshotDirMarker = new File(yjpDir, "snapshotdir.txt");

}
