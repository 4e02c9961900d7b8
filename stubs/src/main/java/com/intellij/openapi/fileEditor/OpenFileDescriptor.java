/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  /**
   * Arguments dropped here, unlike IntelliJ.
   */
  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
  }

  public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
  }
}
