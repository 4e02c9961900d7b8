/*
 * Launch shortcut that forwards both launch calls to another registered launch shortcut,
 * identified by the id given as this extension's initialization data. The target is looked up in
 * the launch-shortcut registry and instantiated on the first launch, then reused.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.common.Log;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public final class YkShortcut implements IExecutableExtension, ILaunchShortcut {
  private String shortcutId;
  private ILaunchShortcut shortcut;

  public YkShortcut() {
  }

  public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
    // String.valueOf turns null data into "null", so shortcutId is never null here.
    shortcutId = String.valueOf(data);
  }

  private static ILaunchShortcut findShortcut(String shortcutId) {

    IConfigurationElement[] shortcuts =
        Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");

    for (IConfigurationElement shortcut : shortcuts) {
      if (shortcutId.equals(shortcut.getAttribute("id"))) {
        try {
          // If creating this element's class fails, the error is logged and shown, and the loop
          // continues with any later element carrying the same id.
          return (ILaunchShortcut) shortcut.createExecutableExtension("class");
        } catch (CoreException e) {
          Log.exception(e);
          Plugin.showMessage(e.getMessage());
        }
      }
    }
    String message = "Shortcut class not found for ID: " + shortcutId;
    Plugin.showMessage(message);
    Log.error(message);
    return null;
  }

  private ILaunchShortcut getShortcut() {
    // A failed lookup returns null, which is not remembered, so every later launch searches again
    // and shows the message again.
    if (shortcut == null) {
      shortcut = findShortcut(shortcutId);
    }

    return shortcut;
  }

  public void launch(ISelection selection, String mode) {
    ILaunchShortcut shortcut = getShortcut();
    // With no shortcut found, the launch is skipped after findShortcut has shown its message.
    if (shortcut != null) {
      shortcut.launch(selection, mode);
    }
  }

  public void launch(IEditorPart editor, String mode) {
    ILaunchShortcut shortcut = getShortcut();
    if (shortcut != null) {
      shortcut.launch(editor, mode);
    }
  }
}
