/*
 * Emits a 'threadStart' point event with the thread's id and name each time Thread.start is
 * entered.
 */
package com.alvero.probes.youmonitor;

import com.alvero.probes.JVM;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.This;

public final class Threads {
    @MethodPattern(value = {"java.lang.Thread:start()"})
    public static final class Thread_start_Probe {
        public static void onEnter(@This Thread thread) {
          // Calls outside the JVM's live phase produce no event.
          if (!JVM.isLivePhase())
            return;
          EventWriter writer = EventWriter.getInstance();
          writer.pointEvent("threadStart")
            .append("id", thread.getId())
            .append("name", thread.getName())
            .flush();
        }
    }
}
