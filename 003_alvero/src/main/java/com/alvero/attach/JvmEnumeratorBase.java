/*
 * Runs the subclass's enumerate and then merges in every pid that has an agent marker. Each such
 * pid gets the agent's port and IP address, and pids not found otherwise get new entries. Every
 * resulting entry then receives its CPU time, a timestamp and the CPU count. listUnavailable and
 * timedOut tell callers when the markers could not be read or the enumeration timed out.
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.files.AgentAttachResult;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JvmEnumeratorBase {

  boolean listUnavailable;
  boolean timedOut;

  public boolean isListUnavailable() {
    return listUnavailable;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  protected abstract @NotNull HashMap<Integer, ProcessInfo> enumerate(
      @Nullable ArrayList<String> warningsList);

  public final @NotNull List<ProcessInfo> enumerateProcesses(@Nullable ArrayList<String> warningsList) {
    HashMap<Integer, ProcessInfo> enumJvmMap = enumerate(warningsList);
    // add the jvms running our agent
    final List<AgentAttachResult> agentRetryList = AgentAttachResult.listAll();
    // A null marker list means the markers could not be read; the enumerated JVMs are still
    // returned without agent data.
    if (agentRetryList == null) {
      listUnavailable = true;
    } else {
      for (AgentAttachResult agentPort : agentRetryList) {
        int pid = agentPort.getPid();
        ProcessInfo pi = enumJvmMap.get(pid);
        if (pi == null) {
          pi = new ProcessInfo(pid, new ProcessDescriptor(pid, ""));
          enumJvmMap.put(pid, pi);
        }
        pi.setAgent(agentPort.getPort(), agentPort.getIpAddress());
      }
    }
    ArrayList<ProcessInfo> result = new ArrayList<>(enumJvmMap.values());
    fillProcessStats(result);
    return result;
  }

  private void fillProcessStats(@NotNull Collection<ProcessInfo> procList) {
    int cpuCount = getCpuCount();
    for (ProcessInfo pi : procList) {
      pi.setCpuTimeNs(Natives.getOtherProcessCpuTimeNs(pi.pid));
      pi.setTimeNs(Natives.getTimeNsForTracing());
      pi.setCpuCount(cpuCount);
    }
  }

  /**
   * Falls back to 1 if the MX bean call throws.
   */
  static int getCpuCount() {
    try {
      // never less than one
      return Math.max(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors(), 1);
    } catch (Throwable e) {
      return 1;
    }
  }
}
