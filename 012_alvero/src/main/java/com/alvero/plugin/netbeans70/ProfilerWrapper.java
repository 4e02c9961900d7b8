/*
 * Wraps the IDE's Profiler service so that server profiling can be switched between the wrapped
 * profiler and this agent. patchLookup swaps the wrapper into the default Lookup item by
 * reflection. While the static delegating flag is true, each Profiler method here forwards to the
 * wrapped instance. When it is false, getSettings builds JVM arguments carrying the agent options
 * for the chosen server, attachProfiler and notifyStarting do nothing, and shutdown reports
 * completion to ProgressListeners, with the wrapper itself acting as the ProgressObject.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.launcher.AgentArgs;
import com.alvero.launcher.BitnessDetector;
import com.alvero.launcher.Logger;
import com.alvero.launcher.ProfilerOptions;
import com.alvero.plugin.netbeans70.actions.ProjectUtil;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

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
import javax.enterprise.deploy.spi.status.ClientConfiguration;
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

public final class ProfilerWrapper implements Profiler, ProgressObject {
	/**
	 * Last status passed to updateStatus; null until the first non-delegating shutdown.
	 * addProgressListener re-sends it to late listeners.
	 */
	private DeploymentStatus status;
	private final Vector listeners = new Vector();
	private final Profiler delegate;

	/**
	 * Static and public, so changing it switches every wrapper at once, including the one
	 * installed in the Lookup.
	 */
	public static boolean delegating = true;

	private static boolean isDelegating() {
		return delegating;
	}

	public ProfilerWrapper(final Profiler delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean attachProfiler(final Map map) {
		if (isDelegating()) {
			return delegate.attachProfiler(map);
		} else {
			return true;
		}
	}

	@Override
	public ProfilerServerSettings getSettings(final String name) {
		if (isDelegating()) {
			return delegate.getSettings(name);
		} else {
			// Goes through the two-argument overload with selection false, which checks the flag
			// again.
			return getSettings(name, false);
		}
	}

	/**
	 * Maps a configured Java platform value to a folder. Blank means this JVM's home, and a
	 * directory is used as is. A file is taken as a launcher two levels below the home, e.g.
	 * "/opt/jdk/bin/java" gives "/opt/jdk". A path that doesn't exist yields null.
	 */
	private static FileObject createProfilerFolder(final String name) throws IOException {
		if ((name == null) || (name.trim().length() < 1)) {
			return FileUtil.createFolder(FileUtil.normalizeFile(new File(getJavaHome())));
		} else {
			final File javaHomeOrJdkPath = new File(name);
			if (!javaHomeOrJdkPath.exists()) {
				return null;
			}
			final File javaHome = (javaHomeOrJdkPath.isDirectory()) ? javaHomeOrJdkPath : javaHomeOrJdkPath.getParentFile().getParentFile();
			return FileUtil.createFolder(FileUtil.normalizeFile(javaHome));
		}
	}

	/**
	 * If java.home ends in a "jre" directory, its parent is used, e.g. "/opt/jdk/jre" becomes
	 * "/opt/jdk"; the 4 removed characters are the separator and "jre".
	 */
	private static String getJavaHome() {
		String javaHome = System.getProperty("java.home");
		if (javaHome.endsWith(File.separatorChar + "jre")) {
			javaHome = javaHome.substring(0, javaHome.length() - 4);
		}
		return javaHome;
	}

	/**
	 * Reaches the instance properties through two non-public methods found by reflection; any
	 * throwable yields null. A missing "java.platform" value is blank to createProfilerFolder, so
	 * it resolves to this JVM's home.
	 */
	private static String getHk2JavaHome(final DeploymentManager h) {
		try {
			final Method m = h.getClass().getDeclaredMethod("getCommonServerSupport");
			m.setAccessible(true);
			final Object com = m.invoke(h);
			final Method m2 = com.getClass().getDeclaredMethod("getInstanceProperties");
			m2.setAccessible(true);
			final Map map = (Map) m2.invoke(com);
			final FileObject folder = createProfilerFolder((String) map.get("java.platform"));
			return (folder != null) ? folder.getPath() : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Reads domainRoot from the manager's instance properties and hands it to the static
	 * getRuntimeProperties of a class loaded through the manager's own class loader. Any throwable
	 * along the way returns null.
	 */
	private static String getWeblogicJavaHome(final DeploymentManager h) {
		try {
			final Method m = h.getClass().getDeclaredMethod("getInstanceProperties");
			m.setAccessible(true);
			final InstanceProperties datamodelprops = (InstanceProperties) m.invoke(h);
			final String weblogic_dir = datamodelprops.getProperty("domainRoot");
			final Class props = h.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.WLPluginProperties");
			final Method m1 = props.getDeclaredMethod("getRuntimeProperties", new Class[]{String.class});
			m1.setAccessible(true);
			final Properties properties = (Properties) m1.invoke(null, weblogic_dir);
			final String vendor = datamodelprops.getProperty("vendor");
			final Object java_home = properties.get("java_home");
			final Properties java_home_properties = java_home instanceof Properties ? (Properties) java_home : null;

			// The vendor picks the property: "Oracle" and "Sun" have their own keys. Any other
			// non-blank vendor is looked up in the java_home table, and a blank one uses the ""
			// entry. A java_home that is no table is taken as the path itself.
			if ("Oracle".equals(vendor)) {
				return properties.getProperty("bea_java_home");
			}

			if ("Sun".equals(vendor)) {
				return properties.getProperty("sun_java_home");
			}

			if (java_home_properties == null) {
				return properties.getProperty("java_home");
			}

			if ((vendor != null) && !vendor.trim().isEmpty()) {
				return java_home_properties.getProperty(vendor);
			}

			return java_home_properties.getProperty("");
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public ProfilerServerSettings getSettings(final String name, final boolean selection) {
		if (isDelegating()) {
			return delegate.getSettings(name, selection);
		} else {
			// Non-delegating path. The session id given to AgentArgs is the main project's display
			// name, or the server's display name when no main project is open.
			final ServerInstance server = ServerRegistry.getInstance().getServerInstance(name);
			final Project project = OpenProjects.getDefault().getMainProject();
			final String id;
			if (project != null) {
				id = ProjectUtil.projectDisplayName(project);
			} else {
				id = server.getDisplayName();
			}

			final DeploymentManager h = server.getDeploymentManager();

			final String h_name = h.getClass().getName();

			// The deployment manager's class-name suffix picks how the Java home is found; any
			// other server uses the home of its J2EE platform's Java platform.
			final boolean isHk2 = h_name.endsWith("Hk2DeploymentManager");
			final boolean isWeblogic = h_name.endsWith("WLDeploymentManager");

			final JavaPlatform javaPlatform0 = server.getJ2eePlatform().getJavaPlatform();
			// Falls back to the IDE's default platform when the server names none.
			final JavaPlatform javaPlatform = (javaPlatform0 == null) ? JavaPlatform.getDefault() : javaPlatform0;
			final ProfilerOptions options = createOptions();
			String java_home = null;
			if (isHk2) {
				java_home = getHk2JavaHome(h);
			} else if (isWeblogic) {
				java_home = getWeblogicJavaHome(h);
			} else {
				java_home = ProjectUtil.javaHomeOf(javaPlatform);
			}
			// java_home may be null here if the reflective lookup failed; it is passed on
			// unchanged with the options.
			BitnessDetector.detectBitness(options, java_home);
			final String arg = AgentArgs.buildForSession(options, id, AgentArgs.QuoteMode.QUOTE_NOTHING);
			// Hk2 servers get only the agent argument; all others also get
			// -Dcom.sun.enterprise.server.ss.ASQuickStartup=false. The third array adds no further
			// entries.
			return new ProfilerServerSettings(javaPlatform, isHk2 ? new String[]{arg} : new String[]{arg, "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false"}, new String[0]);
		}
	}

	private static ProfilerOptions createOptions() {
		// Options are built from the stored plugin settings, then applyDefaults runs on them
		// before they are returned.
		final ProfilerOptions options = new ProfilerOptions(AlveRoProfilerSettings2.getExternalizedOptions());
		options.applyDefaults();
		return options;
	}

	@Override
	public int getState() {
		if (isDelegating()) {
			return delegate.getState();
		} else {
			return 3;
		}
	}

	@Override
	public void notifyStarting() {
		if (isDelegating()) {
			delegate.notifyStarting();
		}
	}

	@Override
	public ProgressObject shutdown() {
		if (isDelegating()) {
			return delegate.shutdown();
		} else {
			// Non-delegating shutdown completes at once: listeners receive a stopped event, and
			// the wrapper itself is returned as the progress object.
			updateStatus(new StoppedStatus());
			return this;
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isCancelSupported() {
		return false;
	}

	@Override
	public boolean isStopSupported() {
		return false;
	}

	@Override
	public TargetModuleID[] getResultTargetModuleIDs() {
		return null;
	}

	@Override
	public DeploymentStatus getDeploymentStatus() {
		return status;
	}

	@Override
	public void addProgressListener(final ProgressListener l) {
		listeners.addElement(l);
		// A listener added after a finished status still receives that final event, posted to the
		// RequestProcessor rather than fired on the caller's thread.
		final boolean needsUpdate = (status != null) && !status.isRunning();
		if (needsUpdate) {
			RequestProcessor.getDefault().post(new Runnable() {
				@Override
				public void run() {
					updateStatus(status);
				}
			});
		}
	}

	private void updateStatus(final DeploymentStatus status) {
		// The event is built before the field changes. Listeners are copied under the lock and
		// called outside it, so a listener may add or remove listeners without affecting this
		// pass.
		final ProgressEvent event = new ProgressEvent(this, null, status);
		this.status = status;
		ProgressListener listenersCopy[] = null;
		synchronized (this) {
			if (!listeners.isEmpty()) {
				listenersCopy = (ProgressListener[]) listeners.toArray(new ProgressListener[listeners.size()]);
			}
		}
		if (null != listenersCopy) {
			for (final ProgressListener l : listenersCopy) {
				l.handleProgressEvent(event);
			}
		}
	}

	@Override
	public void removeProgressListener(final ProgressListener l) {
		listeners.removeElement(l);
	}

	@Override
	public ClientConfiguration getClientConfiguration(final TargetModuleID id) {
		return null;
	}

	/**
	 * Fixed status describing a completed, non-failed stop of the server.
	 */
	private final static class StoppedStatus implements DeploymentStatus {
		@Override
		public String getMessage() {
			return "Server stopped";
		}

		@Override
		public ActionType getAction() {
			return ActionType.EXECUTE;
		}

		@Override
		public CommandType getCommand() {
			return CommandType.STOP;
		}

		@Override
		public boolean isCompleted() {
			return true;
		}

		@Override
		public boolean isFailed() {
			return false;
		}

		@Override
		public boolean isRunning() {
			return false;
		}

		@Override
		public StateType getState() {
			return StateType.COMPLETED;
		}
	}

	/**
	 * Succeeds only if the default Lookup's Profiler item is one of two service-file item classes
	 * that keep their instance in a field named "object". That field is overwritten with a wrapper
	 * around the current instance. A repeat call after success returns true without wrapping
	 * twice.
	 */
	public static boolean patchLookup() {
		final Lookup.Item item = Lookup.getDefault().lookupItem(new Lookup.Template(Profiler.class));
		if (null == item) {
			Logger.log("patchLookupForJee failed (1)");
			return false;
		}
		final Profiler instance = (Profiler) item.getInstance();
		if (instance instanceof ProfilerWrapper) {
			return true;
		}
		final String className = item.getClass().getName();
		if (!"org.openide.util.lookup.MetaInfServicesLookup$P".equals(className) && !"org.openide.util.lookup.MetaInfServicesLookup$Item".equals(className)) {
			Logger.log("patchLookupForJee failed (2):" + className);
			return false;
		}
		try {
			final Field f = item.getClass().getDeclaredField("object");
			f.setAccessible(true);
			f.set(item, new ProfilerWrapper(instance));
		} catch (Exception e) {
			Logger.logError("patchLookupForJee failed (3)", e);
			return false;
		}

		// Reads the service back through a fresh lookup to confirm that callers now receive the
		// wrapper.
		final Profiler p = (Profiler) Lookup.getDefault().lookup(Profiler.class);
		if (!(p instanceof ProfilerWrapper)) {
			Logger.log("Patching failed: " + ((p != null) ? p.getClass().getName() : "null"));
			return false;
		}
		return true;
	}
}
