/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.RunContentDescriptor;

public class RunContentBuilder {
  /**
   * Arguments are ignored here, unlike IntelliJ.
   */
  public RunContentBuilder(ExecutionResult executionResult, ExecutionEnvironment environment) {
  }

  public RunContentDescriptor showRunContent(RunContentDescriptor reuseContent) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }
}
