/*
 * Application-level service API; get fails fast with a NullPointerException when no implementation
 * is registered.
 */
package com.alvero.ideaPlugin;

import com.intellij.openapi.application.ApplicationManager;
import com.alvero.common.NotNull;

import java.util.Objects;

public interface MyService {
  @NotNull
  static MyService get() {
    return Objects.requireNonNull(ApplicationManager.getApplication().getService(MyService.class));
  }

  void loadPlugin();

  int getPort();
}
