/*
 * Launch shortcut that forwards both launch variants to the shortcut returned by Plugin.a for a
 * fixed class name. It fetches that shortcut on first use and reuses it afterwards.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public final class YkGWTWebAppLaunchShortcut implements ILaunchShortcut {
  private ILaunchShortcut shortcut;

  private ILaunchShortcut getShortcut() {
    // Fetched lazily on first launch, then cached in the field for later calls.
    if (shortcut == null) {
      shortcut = Plugin.a("com.google.gdt.eclipse.suite.launch.ui.WebAppLaunchShortcut");
    }
    return shortcut;
  }

  public void launch(ISelection selection, String mode) {
    getShortcut().launch(selection, mode);
  }

  public void launch(IEditorPart editor, String mode) {
    getShortcut().launch(editor, mode);
  }
}
