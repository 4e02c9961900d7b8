/*
 * Static helpers over agent natives: a phase check that is true only when the native phase is 4
 * and false on any Throwable, a thread-name prefix test that is false for null, and persistent
 * object ids.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

public final class JVM {
  private JVM() {
  }

  public static boolean isLivePhase() {
    try {
      return AgentNatives.getPhase() == 4;
    } catch (final Throwable ignored) {
    }
    return false;
  }

  public static boolean isProfilerAgentThread(@Nullable final String name) {
    return name != null && name.startsWith("YJPAgent-");
  }

  public static long getPersistentObjectId(@NotNull final Object o) {
    return AgentNatives.objectGetId(o);
  }
}
