/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.psi;

import com.intellij.psi.util.MethodSignature;

public interface PsiMethod extends PsiElement {
  String getName();

  boolean isConstructor();

  PsiTypeParameter[] getTypeParameters();

  MethodSignature getSignature(PsiSubstitutor substitutor);

  PsiCodeBlock getBody();
}
