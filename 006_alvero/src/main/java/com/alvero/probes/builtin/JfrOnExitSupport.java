package com.alvero.probes.builtin;

import com.alvero.probes.MethodPattern;
import com.alvero.runtime.AgentNatives;
import com.alvero.runtime.JfrSupport;

/**
 * Notifies JFR support when the JFR shutdown hook runs.
 */
@MethodPattern("jdk.jfr.internal.ShutdownHook:run()")
public class JfrOnExitSupport {
   /**
    * Runs inside the JDK's shutdown hook. Catching everything keeps a JFR support failure logged
    * and out of the hook.
    */
   public static void onEnter() {
      try {
         JfrSupport.onShutdown();
      } catch (Throwable e) {
         AgentNatives.errorToLogFile("JFR error", e);
      }
   }
}
