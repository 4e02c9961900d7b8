/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

public final class ExternalSystemJdkUtil {
  public static final String USE_PROJECT_JDK = "#USE_PROJECT_JDK";

  /**
   * Throws here; IntelliJ resolves the named JDK.
   */
  public static Sdk getJdk(Project project, String jdkName) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }
}
