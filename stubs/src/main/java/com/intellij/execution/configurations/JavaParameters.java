/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.projectRoots.Sdk;

public class JavaParameters {
  private Sdk jdk;
  private final ParametersList vmParameters = new ParametersList();

  public Sdk getJdk() {
    return jdk;
  }

  public void setJdk(Sdk jdk) {
    this.jdk = jdk;
  }

  public ParametersList getVMParametersList() {
    return vmParameters;
  }
}
