/*
 * Gets a child process id. From Java 9 on it calls pid() reflectively and requires a non-null
 * result. Before that, Windows reads the handle field and asks the agent, and other systems read
 * the pid field; both return 0 on failure.
 */
package com.alvero.probes;

import com.alvero.Constants;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

public class PidUtil {
  public static int getPid(@NotNull Process process) {
    if (Constants.JAVA_VERSION_NUMBER >= 9) {
      Long pid = (Long) ReflectionUtil.callMethod0(process, "pid");
      return Asserts.requireNotNull(pid).intValue();
    } else if (Constants.OS_WINDOWS) {
      long handle = ReflectionUtil.getFieldPrimValue(process, "handle");
      if (handle == 0) return 0;
      try {
        return AgentNatives.getProcessId(handle);
      } catch (Throwable ignore) {
        return 0;
      }
    } else {
      try {
        return (int) ReflectionUtil.getFieldPrimValue(process, "pid");
      } catch (Throwable ignore) {
        return 0;
      }
    }
  }
}
