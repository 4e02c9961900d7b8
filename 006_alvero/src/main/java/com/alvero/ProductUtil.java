package com.alvero;

import com.alvero.asserts.NotNull;

import java.io.File;

/**
 * Product settings.
 */
public final class ProductUtil {
    public static final @NotNull String AGENT_THREAD_PREFIX = "YJPAgent-";


    /**
     * Resolved under USER_HOME, so ALVERO_HOME also moves the settings directory.
     */
    public static final @NotNull File APP_SETTINGS_DIR = new File(Constants.USER_HOME, ProductProperties.APP_SETTINGS_DIR_NAME);
    public static final @NotNull File PREFERRED_SNAPSHOT_DIR_FILE = new File(APP_SETTINGS_DIR, "snapshotdir.txt");

}
