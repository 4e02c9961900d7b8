/*
 * Lists local JVMs through the jvmstat MonitoredHost for localhost and maps each PID to a
 * ProcessInfo built from that VM's command line. Failures degrade rather than throw. If the VM
 * list cannot be read, the map comes back empty. If a single VM cannot be read, its entry keeps an
 * empty command line, which makes ProcessDescriptor fall back to native lookups for it.
 */
package com.alvero.attach;

import com.alvero.files.StringUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.MonitoredVmUtil;
import sun.jvmstat.monitor.VmIdentifier;

@SuppressWarnings({"UseOfSunClasses", "ImplicitNullArgumentCast", "noinspection SSBasedInspection"})
final class JvmEnumeratorImpl implements JvmEnumerator.JvmMapSupplier {
    @NotNull
    private final MonitoredHost monitoredHost;

    // Construction fails with a checked exception if the local monitored host cannot be obtained,
    // so callers must be ready for the enumerator to be unavailable.
    public JvmEnumeratorImpl() throws MonitorException, URISyntaxException {
        monitoredHost = MonitoredHost.getMonitoredHost(new HostIdentifier("localhost"));
    }

    @Override
    @NotNull
    public HashMap<Integer, ProcessInfo> enumerateJvms() {
        HashMap<Integer, ProcessInfo> ret = new HashMap<Integer, ProcessInfo>();

        try {
            final Set<Integer> s;
            try {
                //noinspection unchecked
                s = monitoredHost.activeVms();
            } catch (Throwable e) {
                // Any failure while listing active VMs, including errors, yields an empty map
                // rather than propagating.
                return ret;
            }
            for (int javaPid : s) {
                String commandLine = "";
                MonitoredVm vm = null;
                try {
                    final VmIdentifier vmId = new VmIdentifier("//" + javaPid + "?mode=r");
                    vm = monitoredHost.getMonitoredVm(vmId, 0);

                    if (vm != null) {
                        commandLine = StringUtils.collapseSpaces(MonitoredVmUtil.commandLine(vm));
                    }
                } catch (Throwable e) {
                    // ignored
                } finally {
                    // Detaching in finally releases each monitored VM even when reading its
                    // command line throws.
                    if (vm != null) {
                        monitoredHost.detach(vm);
                    }
                }

                // Every active PID gets an entry, even when its command line could not be read.
                ProcessInfo jvmParams = new ProcessInfo(
                    javaPid,
                    new ProcessDescriptor(javaPid, commandLine)
                );
                ret.put(javaPid, jvmParams);
            }
        } catch (MonitorException e) {
            // ignored
        }

        return ret;
    }
}
