package com.alvero;

import com.alvero.preconditions.NotNull;

import java.io.File;

/**
 * Paths under HOME_DIR, so they follow ALVERO_HOME when that variable is set.
 */
public final class AgentFiles {
    @NotNull
    public static final String AGENT_NAME_PREFIX = "YJPAgent-";

    /**
     * ".yjp" folder inside {@link AgentConfig#HOME_DIR}
     */
    @NotNull
    public static final File YJP_HOME_DIR = new File(AgentConfig.HOME_DIR, ".yjp");
    /**
     * File naming the snapshot directory
     */
    @NotNull
    public static final File SNAPSHOT_DIR_FILE = new File(YJP_HOME_DIR, "snapshotdir.txt");

}
