/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public abstract class GlobalSearchScope {
  /**
   * Throws; IntelliJ returns a scope.
   */
  public static GlobalSearchScope allScope(Project project) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }
}
