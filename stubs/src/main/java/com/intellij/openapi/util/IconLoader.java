/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.util;

import javax.swing.Icon;

public final class IconLoader {
  /**
   * Throws; IntelliJ loads the icon.
   */
  public static Icon getIcon(String path, Class<?> aClass) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }
}
