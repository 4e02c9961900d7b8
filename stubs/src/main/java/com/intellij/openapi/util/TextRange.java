/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.util;

public abstract class TextRange {
  public abstract int getStartOffset();

  public abstract int getEndOffset();
}
