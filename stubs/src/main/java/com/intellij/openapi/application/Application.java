/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.application;

public interface Application {
  <T> T getService(Class<T> serviceClass);

  void runReadAction(Runnable action);

  void invokeLater(Runnable runnable, ModalityState state);
}
