/*
 * Forwards uncaught exceptions from methods matched by the catch-all pattern to the agent natives.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.MethodPattern;
import com.alvero.runtime.AgentNatives;

@MethodPattern("*:*(*)")
public class CpuTracingSupport {
  public static void onUncaughtException() {
    AgentNatives.onUncaughtException();
  }
}
