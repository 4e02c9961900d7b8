/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public abstract class FileEditorManager {
  /**
   * Throws here; IntelliJ returns the project's manager.
   */
  public static FileEditorManager getInstance(Project project) {
    throw new UnsupportedOperationException("IntelliJ Platform stand-in");
  }

  public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);
}
