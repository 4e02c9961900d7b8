/*
 * Wraps the launch configuration tab group registered for the configured "type" and adds a YkTab
 * to it. setInitializationData finds and instantiates that group. createTabs must run before the
 * other lifecycle methods, because it builds the wrapped group's tabs and creates ykTab. dispose,
 * setDefaults, initializeFrom and performApply go to the wrapped group first and to ykTab second,
 * and getTabs puts the YkTab second in the list.
 */
package com.alvero.eclipse34Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public final class YkTabGroup implements IExecutableExtension, ILaunchConfigurationTabGroup {
  private ILaunchConfigurationTabGroup delegateTabGroup;
  private ILaunchConfigurationTab ykTab;

  public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
    delegateTabGroup = findTabGroup(cfig.getAttribute("type"));
  }

  /**
   * Creates the tab group registered for the given launch configuration type,
   * preferring one declared for "run" mode over one declared without modes.
   */
  private static ILaunchConfigurationTabGroup findTabGroup(String type) throws CoreException {
    IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
        .getExtensionPoint("org.eclipse.debug.ui.launchConfigurationTabGroups");
    IConfigurationElement[] configurationElements = extensionPoint.getConfigurationElements();

    IConfigurationElement tabGroupElement = null;
    // The labelled loop lets a "run" match end both loops at once.
    search:
    for (IConfigurationElement element : configurationElements) {
      if (type.equals(element.getAttribute("type"))) {
        IConfigurationElement[] modes = element.getChildren("launchMode");
        // An element without launchMode children is kept as a fallback, and a later such element
        // replaces an earlier one. Elements that list only other modes are ignored. Example: with
        // A (no modes), B (debug) and C (run) for the same type, A is kept, then C replaces it and
        // the search stops.
        if (modes.length == 0) {
          tabGroupElement = element; // no mode specified = default implementation
        }

        for (IConfigurationElement mode : modes) {
          if ("run".equals(mode.getAttribute("mode"))) {
            tabGroupElement = element; // found mode = run, so stop searching because "run" is the best here
            break search;
          }
        }
      }
    }
    // No matching element at all makes setInitializationData fail with an ERROR status.
    if (tabGroupElement == null) {
      throw new CoreException(new Status(IStatus.ERROR, Plugin.getDefault().getBundle().getSymbolicName(), "No tab group found for type: " + type));
    }

    return (ILaunchConfigurationTabGroup) tabGroupElement.createExecutableExtension("class");
  }

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    // The wrapped group always builds its run-mode tabs, whatever mode the dialog asked for. A new
    // YkTab is created on each call.
    delegateTabGroup.createTabs(dialog, ILaunchManager.RUN_MODE);
    ykTab = new YkTab();
  }

  public ILaunchConfigurationTab[] getTabs() {
    List<ILaunchConfigurationTab> tabs = new ArrayList<ILaunchConfigurationTab>(Arrays.asList(delegateTabGroup.getTabs()));
    // Same position as in YkTab.add; the wrapped group must supply at least one tab, or add(1,
    // ...) throws IndexOutOfBoundsException.
    tabs.add(1, ykTab);
    return tabs.toArray(new ILaunchConfigurationTab[0]);
  }

  public void dispose() {
    delegateTabGroup.dispose();
    ykTab.dispose();
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    delegateTabGroup.setDefaults(config);
    ykTab.setDefaults(config);
  }

  public void initializeFrom(ILaunchConfiguration config) {
    delegateTabGroup.initializeFrom(config);
    ykTab.initializeFrom(config);
  }

  public void performApply(ILaunchConfigurationWorkingCopy config) {
    delegateTabGroup.performApply(config);
    // YkTab applies after the wrapped group, so its options attribute is written last.
    ykTab.performApply(config);
  }

  public void launched(ILaunch launch) {
    // ignored
  }
}
