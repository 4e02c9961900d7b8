/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.externalSystem.model.execution;

import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.util.Key;

public class ExternalSystemTaskExecutionSettings {
  public static final Key<ParametersList> JVM_AGENT_SETUP_KEY = Key.create("JVM_AGENT_SETUP_KEY");
}
