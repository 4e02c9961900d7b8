/*
 * Filters the JVM's reported input arguments on return, so the monitoring agent's own option does
 * not show in the list callers see.
 */
package com.alvero.probes.youmonitor;

import com.alvero.probes.MethodPattern;
import com.alvero.probes.ReturnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestsSupport {
  /**
   * removing the youmonitor agent from VM arguments
   */
  @MethodPattern("sun.management.RuntimeImpl:getInputArguments()")
  public static final class VmArgumentsProbe {
    public static List<String> onReturn(@ReturnValue List<String> vmArgs) {
      if (vmArgs == null) return null;
      ArrayList<String> result = new ArrayList<String>();
      for (String arg : vmArgs) {
        // An argument is dropped only if it mentions youmonitor and also -agentlib or -agentpath.
        // Null entries are kept, and the result is read-only. For example,
        // "-agentpath:/x/libyoumonitor.so" is removed while "-Dyoumonitor=1" stays.
        if (arg != null && arg.contains("youmonitor") &&
            (arg.contains("-agentlib") || arg.contains("-agentpath"))) {
          continue;
        }
        result.add(arg);
      }
      return Collections.unmodifiableList(result);
    }
  }
}
