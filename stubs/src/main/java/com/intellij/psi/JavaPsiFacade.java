/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public abstract class JavaPsiFacade {
  /**
   * Throws here, unlike IntelliJ, which returns the facade.
   */
  public static JavaPsiFacade getInstance(Project project) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }

  public abstract PsiElementFactory getElementFactory();

  public abstract PsiClass findClass(String qualifiedName, GlobalSearchScope scope);

  public abstract PsiClass[] findClasses(String qualifiedName, GlobalSearchScope scope);
}
