/*
 * Records a shutdownExit point event with the exit status and the current thread's stack each time
 * java.lang.Shutdown.exit is entered.
 */
package com.alvero.probes.youmonitor;

import com.alvero.probes.MethodPattern;
import com.alvero.probes.Param;

public class ShutdownHook {

    @MethodPattern("java.lang.Shutdown:exit(int)")
    public final static class Shutdown_exit_Probe {
        public static void onEnter(@Param(1) int status) {
            EventWriter eb = EventWriter.getInstance();
            eb.pointEvent("shutdownExit").append("exitCode", status).append("stack", Thread.currentThread().getStackTrace(), 2).flush();
        }
    }
}
