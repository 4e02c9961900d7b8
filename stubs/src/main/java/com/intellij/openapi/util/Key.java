/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.util;

public final class Key<T> {
  /**
   * Name ignored, unlike IntelliJ.
   */
  public static <T> Key<T> create(String name) {
    return new Key<>();
  }
}
