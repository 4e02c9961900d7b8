/*
 * Registers the plugin's listeners when the workbench runs early startup hooks.
 */
package com.alvero.eclipsePlugin;

import org.eclipse.ui.IStartup;

public class YkStartup implements IStartup {

    @Override
    public void earlyStartup() {
        Plugin.getDefault().registerListeners();
    }
}
