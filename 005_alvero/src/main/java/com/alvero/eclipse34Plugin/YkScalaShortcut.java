/*
 * Both launch overloads forward unchanged to one cached shortcut obtained from Plugin.a by class
 * name.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

/**
 * Delegates to the Scala launch shortcut, which is created on first use.
 */
public final class YkScalaShortcut implements ILaunchShortcut {
    private ILaunchShortcut shortcut;

    /**
     * Fetched on the first launch call and cached, so later calls reuse the same instance; a null
     * result would be fetched again on the next call.
     */
    private ILaunchShortcut getShortcut() {
        if (shortcut == null) {
            shortcut = Plugin.a("scala.tools.eclipse.launching.ScalaLaunchShortcut");
        }
        return shortcut;
    }

    @Override
    public void launch(ISelection selection, String mode)  {
        getShortcut().launch(selection, mode);
    }

    @Override
    public void launch(IEditorPart editor, String mode)  {
        getShortcut().launch(editor, mode);
    }
}
