/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public final class ParametersList {
  private final List<String> parameters = new ArrayList<>();

  public void add(String parameter) {
    parameters.add(parameter);
  }

  public List<String> getList() {
    return parameters;
  }
}
