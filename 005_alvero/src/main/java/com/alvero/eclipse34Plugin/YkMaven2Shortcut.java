/*
 * Launch shortcut that forwards both launch variants to the shortcut returned by Plugin.a for a
 * fixed Maven action class name. It looks that shortcut up on first use and keeps it in a field.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public final class YkMaven2Shortcut implements ILaunchShortcut {
  private ILaunchShortcut shortcut;

  private ILaunchShortcut getShortcut() {
    // The lookup happens only on the first launch; later launches reuse the stored shortcut.
    if (shortcut == null) {
      shortcut = Plugin.a("org.eclipse.m2e.actions.ExecutePomAction");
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
