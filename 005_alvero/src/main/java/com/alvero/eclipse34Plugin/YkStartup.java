/*
 * Runs an EarlyStartupTask through StartupRunner when the workbench calls early-startup
 * extensions.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.common.StartupRunner;

import org.eclipse.ui.IStartup;

public class YkStartup implements IStartup {
  public void earlyStartup() {
    StartupRunner.run(new EarlyStartupTask());
  }
}
