/*
 * Hooks profiling into server launches: when the server tooling asks this profiler to process a
 * server VM configuration, it shows a modal dialog holding the profiler settings tab, saves the
 * chosen settings into the launch configuration and appends the resulting agent VM parameter to
 * the server's VM arguments. Cancelling the dialog aborts the launch with an INFO status.
 */
package com.alvero.eclipsePlugin;

import com.alvero.util.ArrayUtils;
import com.alvero.util.Flag;

import java.net.URL;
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

/**
 *  Delegate for "Run on Server" action
 */
public final class YkServerProfilerDelegate extends ServerProfilerDelegate {

    @Override
    public void process(
            final ILaunch launch, IVMInstall ivmInstall, VMRunnerConfiguration config, IProgressMonitor progressMonitor)
            throws CoreException {
        ILaunchConfigurationWorkingCopy workingCopy = launch.getLaunchConfiguration().getWorkingCopy();
        // Update workingCopy with profiling options from UI:
        Flag confirmed = new Flag();
        Display display = Display.getDefault();
        // syncExec runs the dialog on the UI thread and blocks this thread until it returns; a
        // JFace dialog's open blocks until it closes, so the return code is final when read.
        display.syncExec(() -> {
            ProfilerDialog dialog = new ProfilerDialog(
                    Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), workingCopy);
            dialog.open();
            confirmed.setFlag(dialog.getReturnCode() == Dialog.OK);
        });

        if (!confirmed.getFlag()) {
            // Throwing here is what stops the server launch when the user cancels.
            throw new CoreException(new Status(
                    IStatus.INFO,
                    Plugin.getDefault().getBundle().getSymbolicName(),
                    "Canceled by user"));
        }
        // Saving persists the options the tab's performApply wrote, so the stored configuration
        // keeps what the user just confirmed.
        workingCopy.doSave();

        // Copies the existing arguments into a mutable list; the agent parameter is appended after
        // them.
        List<String> vmArgs = new ArrayList<>(Arrays.asList(config.getVMArguments()));
        vmArgs.add(Plugin.getVmParameter(workingCopy));
        // quick hack to disable quick startup mode for glassfish
        if ("com.sun.enterprise.glassfish.bootstrap.ASMain".equals(config.getClassToLaunch())) {
            vmArgs.add("-Dcom.sun.enterprise.server.ss.ASQuickStartup=false");

            if (config.getEnvironment() == null)
                config.setEnvironment(new String[0]);
        }
        config.setVMArguments(ArrayUtils.toStringArray(vmArgs));
    }

    /**
     * Small JFace dialog whose whole content is one YkTab bound to the given working copy; it owns
     * both the tab and its own icon image and releases them on close.
     */
    static final class ProfilerDialog extends Dialog {
        private final YkTab tab;
        private final Image icon;
        private final ILaunchConfigurationWorkingCopy launchConfig;

        public ProfilerDialog(Shell shell, ILaunchConfigurationWorkingCopy launchConfig) {
            super(shell);
            setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.RESIZE);
            tab = new YkTab();
            this.launchConfig = launchConfig;

            ClassLoader classLoader = getClass().getClassLoader();
            URL iconUrl = classLoader.getResource("/icons/alvero.png");
            icon = ImageDescriptor.createFromURL(iconUrl).createImage();
        }

        public boolean close() {
            // Both hold OS resources and are released each time the dialog closes.
            tab.dispose();
            icon.dispose();
            return super.close();
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Start Server with Acme Java Profiler");
            newShell.setImage(icon);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Control control = super.createDialogArea(parent);
            // The tab builds its controls inside the standard dialog area first, because
            // initializeFrom writes into those controls.
            tab.createControl((Composite) control);
            tab.initializeFrom(launchConfig);
            return control;
        }

        @Override
        protected void okPressed() {
            // Applying must come first: super.okPressed closes the dialog, which disposes the
            // tab's widgets.
            tab.performApply(launchConfig);
            super.okPressed();
        }
    }
}
