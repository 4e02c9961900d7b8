package com.alvero.probes;

/**
 * Listener notified with the exit code of a process that has ended.
 */
public interface WindowsProcessExitListener {
  /**
   * Called when a process exits.
   */
  void processExited(int exitCode);
}
