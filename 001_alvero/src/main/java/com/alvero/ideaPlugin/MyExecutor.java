/*
 * Declares the profiling executor offered beside Run, reusing the Run tool window and one bundled
 * icon for both the action and the tool window.
 */
package com.alvero.ideaPlugin;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.Executor;
import com.intellij.openapi.util.IconLoader;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

import javax.swing.Icon;

public final class MyExecutor extends Executor {
  /**
   * Returned by both getId and getActionName; MyExternalSystemRunner matches executors on this
   * value and MyRunner on an equal literal, so all three must stay identical, trailing space
   * included.
   */
  @NotNull
  public static final String EXECUTOR_ID = "Profile ";

  @NotNull
  @Override
  public String getStartActionText() {
    return "Profile";
  }

  @NotNull
  @Override
  public String getToolWindowId() {
    return "Run";
  }

  @NotNull
  @Override
  public Icon getToolWindowIcon() {
    return IconLoader.getIcon("/com/alvero/ideaPlugin/profile.svg", MyExecutor.class);
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return IconLoader.getIcon("/com/alvero/ideaPlugin/profile.svg", MyExecutor.class);
  }

  @Nullable
  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    // The description borrows the standard runner's message from ExecutionBundle.
    return ExecutionBundle.message("standard.runner.description");
  }

  @NotNull
  @Override
  public String getActionName() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getContextActionId() {
    return "ProfileClass ";
  }

  @NotNull
  @Override
  public String getHelpId() {
    return "ideaInterface.run";
  }
}
