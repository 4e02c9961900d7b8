/*
 * Wraps the NetBeans J2EE Profiler found in the default Lookup, and patchLookup puts the wrapper
 * into that Lookup by reflection. The static flag `enabled` picks the mode on every call. While it
 * is true, each Profiler call goes to the wrapped delegate. While it is false, the class builds
 * its own ProfilerServerSettings, with an agent command line in the server's VM parameters. In
 * that mode attachProfiler reports success, and shutdown acts as its own ProgressObject, sending a
 * finished stop status to listeners. The server's JDK home comes from reflective reads for
 * GlassFish and WebLogic, and from the server's Java platform otherwise.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.ArchitectureDetector;
import com.alvero.launch.AgentCommand;
import com.alvero.ide.LaunchSettings;
import com.alvero.ide.PluginLog;
import com.alvero.plugin.netbeans.actions.ProjectHelper;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;
import com.alvero.preconditions.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.j2ee.deployment.impl.ServerInstance;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;

public final class PatchedProfiler implements ProgressObject, Profiler {

    /**
     * Last status sent through fireProgressEvent, null before the first one. addProgressListener
     * replays it to listeners that register late.
     */
    private DeploymentStatus deploymentStatus;
    /**
     * Vector keeps add and remove synchronized. fireProgressEvent copies it to an array before
     * calling listeners.
     */
    private final java.util.Vector<ProgressListener> progressListeners = new Vector<>();

    private final Profiler delegate;

    /**
     * Shared by every instance and read on each call, so changing it switches the mode of later
     * calls at once.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean enabled = true;

    private static boolean isPatchEnabled() {
        return enabled;
    }

    public PatchedProfiler(Profiler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean attachProfiler(Map launchData) {
        if (isPatchEnabled()) {
            return delegate.attachProfiler(launchData);
        } else {
            // In self-handled mode, attaching is reported as successful without asking the
            // delegate.
            return true;
        }
    }

    @Override
    public ProfilerServerSettings getSettings(String serverInstanceID) {
        if (isPatchEnabled()) {
            return delegate.getSettings(serverInstanceID);
        } else {
            // Goes to the two-argument overload with forProfiling false, which builds the settings
            // itself.
            return getSettings(serverInstanceID, false);
        }
    }

    private static @Nullable FileObject resolveFolder(String javaHome) throws IOException {
        // Null or blank means the default JDK home. A path that does not exist gives null. A file
        // path is taken two levels up, so /opt/jdk/bin/java becomes /opt/jdk.
        if (javaHome == null || javaHome.trim().isEmpty()) {
            return FileUtil.createFolder(FileUtil.normalizeFile(new File(getDefaultJavaHome())));
        } else {
            File javaHomeFile = new File(javaHome);
            if (!javaHomeFile.exists()) {
                return null;
            }
            return FileUtil.createFolder(FileUtil.normalizeFile(javaHomeFile.isDirectory() ? javaHomeFile : javaHomeFile.getParentFile().getParentFile()));
        }
    }

    private static String getDefaultJavaHome() {
        String javaHome = com.alvero.util.Properties.java_home.valueNotNull();
        // strip a trailing "<separator>jre" to get the JDK home
        if (javaHome.endsWith(File.separatorChar + "jre")) {
            javaHome = javaHome.substring(0, javaHome.length() - 4);
        }
        return javaHome;
    }

    private static @Nullable String findGlassFishJavaHome(DeploymentManager deploymentManager) {
        try {
            // Reads the GlassFish manager's common server support, then its instance property map.
            // The "java.platform" entry goes through resolveFolder. Any missing method or failure
            // gives null.
            Method getCommonServerSupport = deploymentManager.getClass().getDeclaredMethod("getCommonServerSupport");
            getCommonServerSupport.setAccessible(true);
            Object commonSupport = getCommonServerSupport.invoke(deploymentManager);
            Method getInstanceProperties = commonSupport.getClass().getDeclaredMethod("getInstanceProperties");
            getInstanceProperties.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> properties = (Map<String, String>) getInstanceProperties.invoke(commonSupport);
            FileObject fileObject = resolveFolder(properties.get("java.platform"));
            return fileObject != null ? fileObject.getPath() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static @Nullable String findWebLogicJavaHome(DeploymentManager deploymentManager) {
        try {
            // Gets the instance properties for domainRoot, then passes it to the static
            // getRuntimeProperties of WLPluginProperties. That class is loaded through the
            // manager's own class loader.
            Method getInstanceProperties = deploymentManager.getClass().getDeclaredMethod("getInstanceProperties");
            getInstanceProperties.setAccessible(true);
            InstanceProperties instanceProperties = (InstanceProperties) getInstanceProperties.invoke(deploymentManager);
            String domainRoot = instanceProperties.getProperty("domainRoot");

            Class<?> weblogicProperties = deploymentManager.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.WLPluginProperties");
            Method getRuntimeProperties = weblogicProperties.getDeclaredMethod("getRuntimeProperties", String.class);
            getRuntimeProperties.setAccessible(true);
            Properties runtimeProperties = (Properties) getRuntimeProperties.invoke(null, domainRoot);

            String vendor = instanceProperties.getProperty("vendor");
            Object javaHomeValue = runtimeProperties.get("java_home");
            Properties java_home = javaHomeValue instanceof Properties ? (Properties) javaHomeValue : null;
            // Vendor "Oracle" reads bea_java_home and "Sun" reads sun_java_home. Otherwise a
            // java_home that is not a nested Properties is read as a plain property. A nested one
            // is looked up by vendor, or by the empty key when vendor is blank.
            if ("Oracle".equals(vendor)) {
                return runtimeProperties.getProperty("bea_java_home");
            } else if ("Sun".equals(vendor)) {
                return runtimeProperties.getProperty("sun_java_home");
            } else if (java_home == null) {
                return runtimeProperties.getProperty("java_home");
            } else if (vendor == null || vendor.trim().isEmpty()) {
                return java_home.getProperty("");
            } else {
                return java_home.getProperty(vendor);
            }
        } catch (Throwable e) {
            // Any reflective or cast failure gives null, so jdkHome below may be null.
            return null;
        }

    }

    @Override
    public ProfilerServerSettings getSettings(String serverInstanceID, boolean forProfiling) {
        if (isPatchEnabled()) {
            // Delegate mode returns the wrapped profiler's settings unchanged.
            return delegate.getSettings(serverInstanceID, forProfiling);
        }

        ServerInstance serverInstance = ServerRegistry.getInstance().getServerInstance(serverInstanceID);
        Project mainProject = OpenProjects.getDefault().getMainProject();
        String agentId;
        // The agent id is the main project's name when one is open, otherwise the server's display
        // name.
        if (mainProject != null) {
            agentId = ProjectHelper.getProjectName(mainProject);
        } else {
            agentId = serverInstance.getDisplayName();
        }

        DeploymentManager deploymentManager = serverInstance.getDeploymentManager();
        String deploymentManagerClass = deploymentManager.getClass().getName();
        // The server kind is chosen by the ending of the deployment manager's class name.
        boolean isGlassFish = deploymentManagerClass.endsWith("Hk2DeploymentManager");
        boolean isWebLogic = deploymentManagerClass.endsWith("WLDeploymentManager");
        JavaPlatform javaPlatform = serverInstance.getJ2eePlatform().getJavaPlatform();
        if (javaPlatform == null) {
            // The default platform is used when the server reports no Java platform.
            javaPlatform = JavaPlatform.getDefault();
        }
        LaunchSettings agentSettings = createSettingsOptions();

        String jdkHome;
        if (isGlassFish) {
            jdkHome = findGlassFishJavaHome(deploymentManager);
        } else if (isWebLogic) {
            jdkHome = findWebLogicJavaHome(deploymentManager);
        } else {
            jdkHome = ProjectHelper.getInstallPath(javaPlatform);
        }
        // jdkHome may be null here if the GlassFish or WebLogic lookup failed. It is passed
        // through unchanged.
        ArchitectureDetector.applyDetectedArchitecture(agentSettings, jdkHome);

        AgentCommand commandLineBuilder = new AgentCommand(agentSettings, "", agentId, ProjectHelper.getCount());
        // The agent argument is rendered with no quoting and becomes the first VM parameter.
        String agentCommandLine = commandLineBuilder.toAgentPath(AgentCommand.QuoteStyle.QUOTE_NOTHING);

        String[] vmParams = {agentCommandLine};
        if (!isGlassFish) {
            // Servers other than GlassFish also get ASQuickStartup=false. GlassFish gets only the
            // agent argument.
            vmParams = new String[]{agentCommandLine, "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false"};
        }

        return new ProfilerServerSettings(javaPlatform, vmParams, new String[0]);
    }

    private static LaunchSettings createSettingsOptions() {
        // Builds the settings from the plugin's externalized options, then adds the default delay.
        LaunchSettings settings = new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions());
        settings.addDefaultDelay();
        return settings;
    }

    @Override
    public int getState() {
        if (isPatchEnabled()) {
            return delegate.getState();
        } else {
            // Self-handled mode returns the constant 3 without asking the delegate.
            return 3;
        }
    }

    @Override
    public void notifyStarting() {
        if (isPatchEnabled()) {
            delegate.notifyStarting();
        }
    }

    @Override
    public ProgressObject shutdown() {
        if (isPatchEnabled()) {
            return delegate.shutdown();
        } else {
            // Sends a completed, non-failed stop status to current listeners on the calling
            // thread. It then returns this object so callers attach listeners here.
            fireProgressEvent(new ServerStoppedStatus());
            return this;
        }
    }

    // ProgressObject methods

    public void cancel() {
    }

    /**
     * Both stop and cancel do nothing, which matches isStopSupported and isCancelSupported
     * returning false.
     */
    public void stop() {
    }

    public boolean isCancelSupported() {
        return false;
    }

    public boolean isStopSupported() {
        return false;
    }

    public TargetModuleID[] getResultTargetModuleIDs() {
        // No target modules are reported.
        return null;
    }

    public DeploymentStatus getDeploymentStatus() {
        return deploymentStatus;
    }

    public void addProgressListener(ProgressListener proglistener) {
        progressListeners.addElement(proglistener);
        // A listener added after a finished status gets it replayed on the default
        // RequestProcessor, so late listeners still see the stop.
        if (deploymentStatus != null && !deploymentStatus.isRunning()) {
            RequestProcessor.getDefault().post(() -> fireProgressEvent(deploymentStatus));
        }
    }

    private void fireProgressEvent(DeploymentStatus ds) {
        ProgressEvent evt = new ProgressEvent(this, null, ds);
        // The status is stored before listeners run, so getDeploymentStatus inside a callback
        // returns the new status.
        deploymentStatus = ds;
        final ProgressListener[] set;
        // Takes a snapshot under the lock and calls listeners outside it. Adding or removing a
        // listener during a callback does not change the current round.
        synchronized (this) {
            if (progressListeners.isEmpty()) {
                set = null;
            } else {
                set = progressListeners.toArray(new ProgressListener[0]);
            }
        }
        if (set != null) {
            for (ProgressListener aSet : set) {
                aSet.handleProgressEvent(evt);
            }
        }
    }

    @SuppressWarnings("unused")
    public void removeProgressListener(ProgressListener proglistener) {
        progressListeners.removeElement(proglistener);
    }

    @SuppressWarnings("unused")
    public javax.enterprise.deploy.spi.status.ClientConfiguration getClientConfiguration(TargetModuleID targetmoduleid) {
        return null;
    }

    // Replaces the registered Profiler instance inside its lookup item with a wrapping PatchedProfiler
    public static boolean patchLookup() {
        // Looks up the registered Profiler item, then overwrites its stored instance with a
        // wrapper. It checks afterwards that the default Lookup now returns the wrapper. Each
        // failure path logs a numbered message and returns false.
        Lookup.Item item = Lookup.getDefault().lookupItem(new Lookup.Template(Profiler.class));
        String className;

        if (item == null) {
            PluginLog.log("patchLookupForJee failed (1)");
            return false;
        } else {
            Profiler originalObject = (Profiler) item.getInstance();
            if (originalObject instanceof PatchedProfiler) {
                // Already wrapped returns true at once, so repeated calls never wrap a wrapper.
                return true;
            }
            className = item.getClass().getName();
            // Only the two MetaInfServicesLookup item classes are accepted, because the write
            // below needs their private "object" field.
            if (!"org.openide.util.lookup.MetaInfServicesLookup$P".equals(className) && !"org.openide.util.lookup.MetaInfServicesLookup$Item".equals(className)) {
                PluginLog.log("patchLookupForJee failed (2):" + className);
                return false;
            }
            PatchedProfiler patchedProfiler = new PatchedProfiler(originalObject);

            try {
                Field obj = item.getClass().getDeclaredField("object");
                obj.setAccessible(true);
                // From now on, lookups served by this item return the wrapper, which holds the
                // original as delegate.
                obj.set(item, patchedProfiler);
            } catch (Exception e) {
                PluginLog.logErrorTagged("patchLookupForJee failed (3)", e);
                return false;
            }

            Object anotherObject = Lookup.getDefault().lookup(Profiler.class);
            // A failed check logs the class actually returned, or "null".
            if (!(anotherObject instanceof PatchedProfiler)) {
                PluginLog.log("Patching failed: " + (anotherObject != null ? anotherObject.getClass().getName() : "null"));
                return false;
            }
        }

        return true;
    }

    /**
     * Fixed status for a finished, successful stop action: completed, not failed and not running.
     * This makes addProgressListener replay it to late listeners.
     */
    private static final class ServerStoppedStatus implements DeploymentStatus {

        public String getMessage() {
            return "Server stopped";
        }

        public ActionType getAction() {
            return ActionType.EXECUTE;
        }

        public CommandType getCommand() {
            return CommandType.STOP;
        }

        public boolean isCompleted() {
            return true;
        }

        public boolean isFailed() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public StateType getState() {
            return StateType.COMPLETED;
        }

    }


}
