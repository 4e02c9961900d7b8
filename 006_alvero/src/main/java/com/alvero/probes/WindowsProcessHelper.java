package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

import java.util.HashMap;
import java.util.Map;

/**
 * Windows only. The agent watches each registered process and reports its exit through
 * {@link AgentNatives#getExitedProcesses()} as pairs of listener handle and exit code; a daemon
 * thread polls them and hands each to its listener once.
 */
public final class WindowsProcessHelper {
  private static final Map<Integer, WindowsProcessExitListener> ourHandle2Listener = new HashMap<Integer, WindowsProcessExitListener>();
  private static int ourLastHandle;
  private static Thread ourListenerThread;

  public static void addListener(@NotNull Process process, @NotNull WindowsProcessExitListener listener) {
    final int handle;
    synchronized (ourHandle2Listener) {
      // Handles start at 1 and are taken under the lock, so two callers never share one.
      handle = ++ourLastHandle;
      ourHandle2Listener.put(handle, listener);
    }
    // Registered only after the map entry exists, so an exit that is reported at once still finds
    // its listener.
    AgentNatives.registerProcessExitListener(PidUtil.getPid(process), handle);
  }

  public static synchronized void ensureListenerThreadCreated() {
    if (ourListenerThread != null) return;
    ourListenerThread = new Thread(WindowsProcessHelper::dispatchExits, "AlveRo process exit listener");
    ourListenerThread.setDaemon(true);
    ourListenerThread.start();
  }

  private static void dispatchExits() {
    while (true) {
      final int[] exited = AgentNatives.getExitedProcesses();
      // Reads the array as pairs of handle and exit code, and skips a trailing unpaired element.
      for (int i = 0; exited != null && i + 1 < exited.length; i += 2) {
        final WindowsProcessExitListener listener;
        synchronized (ourHandle2Listener) {
          // Using remove makes each listener run at most once, and unknown handles are ignored.
          listener = ourHandle2Listener.remove(exited[i]);
        }
        // Called outside the lock, so a slow listener does not hold up addListener.
        if (listener != null) listener.processExited(exited[i + 1]);
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
