/*
 * Adds the profiler's VM parameter to a server's VM arguments after the user confirms options in a
 * modal dialog. process opens ProfilerDialog on the UI thread; the dialog shows a YkTab filled
 * from a working copy of the launch configuration and writes the tab back into it on OK. process
 * then saves that working copy and appends the parameter built from it, adding one more argument
 * for a GlassFish main class. Cancelling aborts with a CoreException.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.util.BooleanRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jst.server.core.ServerProfilerDelegate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class YkServerProfilerDelegate extends ServerProfilerDelegate {
  public void process(ILaunch launch, IVMInstall vmInstall, VMRunnerConfiguration runConfig, IProgressMonitor monitor) throws CoreException {
    final ILaunchConfigurationWorkingCopy workingCopy = launch.getLaunchConfiguration().getWorkingCopy();
    final BooleanRef confirmation = new BooleanRef();
    // syncExec blocks this thread until the dialog closes on the UI thread; the BooleanRef carries
    // the OK or cancel result out of the Runnable.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        ProfilerDialog dialog = new ProfilerDialog(Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), workingCopy);
        dialog.open();
        confirmation.set(dialog.getReturnCode() == Dialog.OK);
      }
    });

    if (!confirmation.get()) {
      // An INFO-severity CoreException is how a cancel stops the server start.
      throw new CoreException(new Status(IStatus.INFO, Plugin.getDefault().getBundle().getSymbolicName(), "Canceled by user"));
    }

    // The dialog's okPressed has already applied the tab, so saving persists the chosen options,
    // and getVmParameter reads the same working copy.
    workingCopy.doSave();
    // Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot take
    // add.
    List<String> vmArgs = new ArrayList<String>(Arrays.asList(runConfig.getVMArguments()));
    vmArgs.add(Plugin.getVmParameter(workingCopy));

    // Only for the GlassFish bootstrap main class: quick startup is turned off, and a null
    // environment becomes an empty array.
    if ("com.sun.enterprise.glassfish.bootstrap.ASMain".equals(runConfig.getClassToLaunch())) {
      vmArgs.add("-Dcom.sun.enterprise.server.ss.ASQuickStartup=false");
      if (runConfig.getEnvironment() == null) {
        runConfig.setEnvironment(new String[0]);
      }
    }

    runConfig.setVMArguments(com.alvero.util.CollectionUtil.toStringArray(vmArgs));
  }

  /**
   * Modal, resizable dialog hosting a single YkTab. It owns the tab and the icon image and
   * disposes both in close.
   */
  final class ProfilerDialog extends Dialog {
    private final YkTab tab;
    private final Image image;
    private final ILaunchConfigurationWorkingCopy workingCopy;

    public ProfilerDialog(Shell shell, ILaunchConfigurationWorkingCopy launchConfigurationWorkingCopy) {
      super(shell);
      setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
      tab = new YkTab();
      workingCopy = launchConfigurationWorkingCopy;

      image = ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("/icons/alvero_white_background.gif")).createImage();
    }

    public boolean close() {
      tab.dispose();
      image.dispose();

      return super.close();
    }

    protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Start Server with AlveRo Java Profiler");
      newShell.setImage(image);
    }

    protected Control createDialogArea(Composite parent) {
      Control control = super.createDialogArea(parent);
      // createControl must run before initializeFrom, which writes into the widgets it creates.
      tab.createControl((Composite) control);
      tab.initializeFrom(workingCopy);
      return control;
    }

    protected void okPressed() {
      // Applying before super.okPressed writes the options into the working copy while the tab's
      // widgets still exist; process saves the copy afterwards.
      tab.performApply(workingCopy);
      super.okPressed();
    }
  }
}
