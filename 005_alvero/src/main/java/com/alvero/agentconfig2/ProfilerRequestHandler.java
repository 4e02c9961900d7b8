package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

/**
 * Answers source lookups from the profiler UI through PluginServer; calls run on the server's
 * listener thread.
 */
public interface ProfilerRequestHandler {

    /**
     * Checks if the specified class, or a member with the specified name in it, exists.
     *
     * @param memberName if {@code null}, checks the class itself
     */
    boolean hasMember(@NotNull String className, @Nullable String memberName);

    /**
     * Checks if the specified class declares a particular method.
     */
    boolean hasMethod(@NotNull String className, @NotNull String methodName,
                      @NotNull String[] paramTypes, @Nullable String returnType,
                      int modifiers);

    /**
     * Checks if the specified class contains the given line.
     */
    boolean hasLine(@NotNull String className, int lineNumber);

    /**
     * Looks up the property value for the given key, or {@code null}.
     */
    @Nullable
    String lookupProperty(@NotNull String key);
}
