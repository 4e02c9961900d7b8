/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.ui;

import com.intellij.openapi.project.Project;

public abstract class AppIcon {
  /**
   * Throws; IntelliJ returns the icon.
   */
  public static AppIcon getInstance() {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }

  public abstract void requestAttention(Project project, boolean critical);
}
