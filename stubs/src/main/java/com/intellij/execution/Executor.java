/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution;

import javax.swing.Icon;

public abstract class Executor {
  public abstract String getToolWindowId();

  public abstract Icon getToolWindowIcon();

  public abstract Icon getIcon();

  public abstract Icon getDisabledIcon();

  public abstract String getDescription();

  public abstract String getActionName();

  public abstract String getId();

  public abstract String getStartActionText();

  public abstract String getContextActionId();

  public abstract String getHelpId();
}
