package com.alvero.eclipsePlugin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A launch configuration held in a map, as Eclipse's launch manager would hand one to a tab or a delegate: the
 * attribute getters with their defaults, the setters, the name, and a working copy that is itself.
 */
final class TestLaunchConfiguration {
  static ILaunchConfigurationWorkingCopy of(String name, Map<String, Object> attributes) {
    // A copy, so setAttribute never writes into the caller's map, which may be immutable (Map.of
    // in YkTabTest).
    Map<String, Object> values = new HashMap<>(attributes);
    return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(
        TestLaunchConfiguration.class.getClassLoader(), new Class<?>[] {ILaunchConfigurationWorkingCopy.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getName":
              return name;
            case "getAttribute":
              // args[1] is the caller's default, returned when the key is absent.
              return values.getOrDefault((String) args[0], args[1]);
            case "setAttribute":
              return values.put((String) args[0], args[1]);
            case "getWorkingCopy":
              return proxy;
            default:
              // Any other call fails, so an unexpected use by a tab or delegate shows up.
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }
}
