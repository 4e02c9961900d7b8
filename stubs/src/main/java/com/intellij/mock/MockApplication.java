/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.mock;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ModalityState;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * An application with a service registry, for running plug-in code outside the IDE; it knows its
 * own ApplicationInfo.
 */
public class MockApplication implements Application {
  private final Map<Class<?>, Object> services = new HashMap<>();

  public MockApplication() {
    registerService(ApplicationInfo.class, new ApplicationInfo() {
      @Override
      public String getFullVersion() {
        return "IntelliJ Platform stand-in";
      }
    });
  }

  public <T> void registerService(Class<T> serviceInterface, T implementation) {
    services.put(serviceInterface, implementation);
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.get(serviceClass));
  }

  @Override
  public void runReadAction(Runnable action) {
    action.run();
  }

  /**
   * Ignores state, unlike IntelliJ, which waits for that modality before running.
   */
  @Override
  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }
}
