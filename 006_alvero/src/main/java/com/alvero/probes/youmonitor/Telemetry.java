/*
 * Samples process counters and writes them as events through an EventWriter. The constructor
 * registers a process-memory source and a process-CPU source, with sequential ids starting at 1.
 * writeTelemetryRecord emits one 'tele' point event holding each registered source's current
 * value, keyed by its id. On the first call after construction or after newLogStarted, it also
 * emits one 'teleDef' event per source giving its name, guid, ratio and id, so each log has the
 * definitions its records refer to. The definition list and the flag are guarded by a private
 * lock.
 */
package com.alvero.probes.youmonitor;

import com.alvero.TimeConstants;
import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

import java.util.ArrayList;

class Telemetry {
  private final Object myLock = new Object();
  @NotNull
  final ArrayList<Definition> myDefinitions = new ArrayList<Definition>();
  long myNextDefinitionId = 1;
  /**
   * True at construction so the first record brings definitions, and set back to true by
   * newLogStarted.
   */
  boolean myShouldWriteDefinitions = true;

  interface MyTelemetry {
    @NotNull String getName();
    @NotNull String getGuid();

    /**
     * Should return a value in the units considered by default for such telemetry (e.g. milliseconds for CPU)
     */
    long getValue();
    long getRatio();
  }

  static class Definition {
    final long id;
    @NotNull final MyTelemetry telemetry;

    Definition(long id, @NotNull MyTelemetry telemetry) {
      this.telemetry = telemetry;
      this.id = id;
    }
  }

  public Telemetry() {
    addTelemetry(new ProcessMemoryTelemetry());
    addTelemetry(new ProcessCpuTelemetry());
  }

  private void addTelemetry(MyTelemetry telemetry) {
    synchronized (myLock) {
      myDefinitions.add(new Definition(myNextDefinitionId++, telemetry));
    }
  }

  public void writeTelemetryRecord(@NotNull EventWriter writer) {
    final EventWriterBase.Event event = writer.pointEvent("tele");
    synchronized (myLock) {
      // The flag is cleared under the lock before the definitions are written, so two concurrent
      // callers cannot both emit them for the same log.
      if (myShouldWriteDefinitions) {
        myShouldWriteDefinitions = false;

        writeDefinitions(writer);
      }

      // Values are keyed by the numeric id as a string, for example "1" for memory and "2" for CPU
      // in registration order, matching the 'uid' of the definitions.
      for (Definition definition : myDefinitions) {
        event.append(Long.toString(definition.id), definition.telemetry.getValue());
      }
    }
    event.flush();
  }

  private void writeDefinitions(@NotNull EventWriter writer) {
    for (Definition definition : myDefinitions) {
      final EventWriterBase.Event event = writer.pointEvent("teleDef");
      event.append("name", definition.telemetry.getName());
      event.append("guid", definition.telemetry.getGuid());

      long ratio = definition.telemetry.getRatio();
      // A ratio of 1 is left out, so of the registered sources only memory (1024) writes a ratio
      // field.
      if (ratio != 1) {
        event.append("ratio", ratio);
      }

      event.append("uid", Long.toString(definition.id));
      event.flush();
    }
  }

  /**
   * Only raises the flag; the definitions are written by the next writeTelemetryRecord call.
   */
  public void newLogStarted() {
    synchronized (myLock) {
      myShouldWriteDefinitions = true;
    }
  }

  static class ProcessMemoryTelemetry implements MyTelemetry {
    @Override
    @NotNull
    public String getName() {
      return "Process Memory";
    }

    @Override
    @NotNull
    public String getGuid() {
      return "com.alvero.memory";
    }

    @Override
    public long getValue() {
      long totalBytes = AgentNatives.getProcessPhysicalMemoryUsage();
      // The native call's -1 is returned unchanged rather than divided.
      if (totalBytes == -1) {
        return -1;
      }
      // Integer division truncates, e.g. 5000 bytes gives 4 kilobytes.
      long totalKbytes = totalBytes / 1024;
      return totalKbytes;
    }

    @Override
    public long getRatio() {
      return 1024 /* kb */;
    }
  }

  static class ProcessCpuTelemetry implements MyTelemetry {
    @Override
    @NotNull
    public String getName() {
      return "Process CPU";
    }

    @Override
    @NotNull
    public String getGuid() {
      return "com.alvero.cpu";
    }

    @Override
    public long getValue() {
      long cpuTimeNs = AgentNatives.getProcessCpuTimeNs();
      long cpuTimeMs = TimeConstants.nsToMs(cpuTimeNs);
      return cpuTimeMs;
    }

    @Override
    public long getRatio() {
      return 1 /* ms */;
    }
  }

  /**
   * The constructor does not register this source.
   */
  static class SystemCpuTelemetry implements MyTelemetry {
      @Override
      @NotNull
      public String getName() {
        return "System CPU";
      }

      @Override
      @NotNull
      public String getGuid() {
        return "com.alvero.system.cpu";
      }

      @Override
      public long getValue() {
        long cpuTimeNs = AgentNatives.getSystemCpuTimeNs();
        long cpuTimeMs = TimeConstants.nsToMs(cpuTimeNs);
        return cpuTimeMs;
      }

      @Override
      public long getRatio() {
        return 1 /* ms */;
      }
    }
}
