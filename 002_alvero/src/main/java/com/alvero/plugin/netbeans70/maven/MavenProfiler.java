/*
 * Launches a Maven project under the profiling agent by driving the NetBeans Maven run support
 * through reflection, loading its classes through the project's class loader. runMavenProfile
 * checks the packaging type and builds a lookup carrying token replacements. It then creates a
 * RunConfig for the run command, puts the agent argument into the property that the packaging
 * uses, names the task and starts it. For war, ear and ejb packaging it also patches the lookup
 * and clears the profiler's enabled flag. Afterwards it attaches a listener that sets the flag
 * again when the named task finishes.
 */
package com.alvero.plugin.netbeans70.maven;

import com.alvero.agent.AgentCommandLine;
import com.alvero.agent.AgentOptions;
import com.alvero.agent.ErrorLog;
import com.alvero.plugin.netbeans70.AlveRoNetBeansProfiler;
import com.alvero.plugin.netbeans70.navigation.PlatformUtils;
import com.alvero.plugin.netbeans70.navigation.ProfileLauncher;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.AuxiliaryProperties;
import org.openide.execution.ExecutionEngine;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.TaskListener;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Starts Maven projects under the profiler, driving the NetBeans Maven support
 * through reflection.
 */

public final class MavenProfiler {

	private static final String RUN_ACTION = ActionProvider.COMMAND_RUN;

	/** Run the profiler imitating the Run action asynchronously. (from EDT) */
	public static void profileProjectAsync(final Project project, final FileObject file) {
		// Posted to the default RequestProcessor so the reflective Maven calls run on a worker
		// thread rather than the caller's.
		RequestProcessor.getDefault().post(new Runnable() {
			public void run() {
				runMavenProfile(project, file);
			}
		});
	}

	/**
	 * Run the profiler imitating the Run action. (outside EDT)
	 */
	private static void runMavenProfile(final Project project, final FileObject file) {
		// Both are read in finally, so their values at the moment of any exception decide whether
		// a listener is attached.
		String profiledTaskName = null;
		boolean needsTPTaskListener = false;

		try {
			// Packaging decides where the agent argument goes: jar into exec.args, nbm and
			// nbm-application into netbeans.run.params, and war, ear and ejb through profile mode;
			// any other type fails with a message.
			String type = getPackagingType(project).toLowerCase();
			boolean j2eeProject = "war".equals(type) || "ear".equals(type) || "ejb".equals(type);
			boolean nbmProject = "nbm".equals(type) || "nbm-application".equals(type);
			boolean jarProject = "jar".equals(type);
			if (!j2eeProject && !nbmProject && !jarProject) {
				throw new Exception("Unsupported Maven project type: " + type);
			}

			ActionProvider provider = project.getLookup().lookup(ActionProvider.class);
			if (provider == null) {
				return;
			}

			// Only the Maven ActionProviderImpl is handled, because its setupTaskName and runGoal
			// are called by name below; any other provider ends the launch silently.
			if (!"org.netbeans.modules.maven.ActionProviderImpl".equals(provider.getClass()
					.getName())) {
				return;
			}

			// get file to profile
			Lookup context;
			// With no file, or a file that has no DataObject, the context is just the default
			// lookup; otherwise the file's DataObject is added to it.
			if (file == null) {
				context = Lookup.getDefault();
			} else {
				try {
					context = new ProxyLookup(new Lookup[] { Lookup.getDefault(),
							Lookups.fixed(new Object[] { DataObject.find(file) }) });
				} catch (DataObjectNotFoundException ex) {
					context = Lookup.getDefault();
				}
			}

			// On the event thread the whole method is re-posted to a worker and this call returns,
			// after the packaging and provider checks above have already run once.
			if (SwingUtilities.isEventDispatchThread()) {
				RequestProcessor.getDefault().post(new Runnable() {
					public void run() {
						try {
							runMavenProfile(project, file);
						} catch (Exception e) {
							ErrorLog.report(e);
						}
					}
				});
				return;
			}

			// The Maven module classes are loaded by name through the project's class loader.
			ClassLoader classLoader = project.getClass().getClassLoader();

			// create replacements for config first
			Map replacements = buildTokenReplacements(classLoader, project, context);
			// The replacement map travels inside the lookup passed to createRunConfig, alongside
			// the context.
			Lookup enhancedLookup = new ProxyLookup(new Lookup[] { context,
					Lookups.fixed(new Object[] { replacements }) });

			Object modelconfig = invokeStaticMethod(classLoader
					.loadClass("org.netbeans.modules.maven.execute.ActionToGoalUtils"),
					"createRunConfig", new Class[] { String.class, project.getClass(),
							Lookup.class }, new Object[] { RUN_ACTION, project, enhancedLookup });
			if (modelconfig == null) {
				ProfileLauncher.showMessage("No handling for action: " + RUN_ACTION);
				return;
			}

			Class modelConfigCls = classLoader
					.loadClass("org.netbeans.modules.maven.api.execute.RunConfig");
			Method config_set = modelConfigCls.getDeclaredMethod("setProperty", new Class[] {
					String.class, String.class });
			config_set.setAccessible(true);

			// The JDK is chosen from the project's netbeans.hint.jdkPlatform auxiliary property,
			// and the launch stops if ProfileLauncher rejects the options for that platform.
			JavaPlatform platform = PlatformUtils.findPlatformByAntName((String) ((AuxiliaryProperties) project
					.getLookup().lookup(AuxiliaryProperties.class)).get("netbeans.hint.jdkPlatform",
					true));
			AgentOptions options = new AgentOptions(AlveRoProfilerSettings2
					.getExternalizedOptions());
			if (!ProfileLauncher.validateLaunchOptions(options, platform)) {
				return;
			}
			String alveroArg = AgentCommandLine.buildAgentArgument(options,
					PlatformUtils.getProjectDisplayName(project),
					AgentCommandLine.QuoteStyle.QUOTE_SPACES_ON_UNIX);

			Method config_getProperties = modelConfigCls.getDeclaredMethod("getProperties",
					new Class[0]);
			config_getProperties.setAccessible(true);
			Map props = (Map) config_getProperties.invoke(modelconfig, new Object[0]);

			if (jarProject) {
				// the agent argument is prepended to the JVM arguments
				String args = (String) props.get("exec.args");
				// With exec.args set to -Xmx512m and agent argument A, the new value is "A"
				// -Xmx512m: the argument in double quotes, a space, then the old value, or nothing
				// after the space when it was unset.
				config_set.invoke(modelconfig, new Object[] { "exec.args", "\""
						+ alveroArg + "\" " + (args != null ? args : "") });
			} else if (nbmProject) {
				// maven-nbm-plugin:run-ide uses "netbeans.run.params" property
				String params = (String) props.get("netbeans.run.params");
				// Same shape with -J inside the quotes, such as "-JA" followed by any existing
				// params.
				config_set.invoke(modelconfig, new Object[] { "netbeans.run.params", "\"-J"
						+ alveroArg + "\" " + (params != null ? params : "") });
			} else if (j2eeProject) {
				// Patching the lookup also clears the profiler's enabled flag, and the listener
				// attached in finally sets it again.
				if (!patchLookupForJ2ee()) {
					throw new Exception("Patching Lookup for J2EE failed");
				}

				config_set.invoke(modelconfig, new Object[] { "netbeans.deploy.profilemode",
						"true" });
				needsTPTaskListener = true;
			}

			// setupTaskName receives the original context rather than the enhanced lookup, and the
			// display name is read only after this call.
			Method m = provider.getClass().getDeclaredMethod("setupTaskName",
					new Class[] { String.class, modelConfigCls, Lookup.class });
			m.setAccessible(true);
			m.invoke(provider, new Object[] { RUN_ACTION, modelconfig, context });
			if (needsTPTaskListener) {
				Method getDN = modelConfigCls.getDeclaredMethod("getTaskDisplayName", new Class[0]);
				getDN.setAccessible(true);
				profiledTaskName = (String) getDN.invoke(modelconfig, new Object[0]);
			}

			// start invoking the run
			Class runCls = classLoader.loadClass("org.netbeans.modules.maven.api.execute.RunUtils");
			try {
				// RunUtils.run(RunConfig) is tried first; when that method is missing, the
				// provider's own runGoal is called instead.
				Method run = runCls.getDeclaredMethod("run", new Class[] { modelConfigCls });
				run.setAccessible(true);
				run.invoke(null, new Object[] { modelconfig });
			} catch (NoSuchMethodException x) {
				m = provider.getClass().getDeclaredMethod("runGoal", new Class[] {
						modelConfigCls, boolean.class });
				m.setAccessible(true);
				m.invoke(provider, new Object[] { modelconfig, Boolean.TRUE });
			}
		} catch (Exception e) {
			ErrorLog.report(e);
			ProfileLauncher.showMessage("Can't start Maven:\n" + e.getMessage());
		} finally {
			// Runs even after a failure, so a J2EE launch that cleared the enabled flag still
			// tries to attach the listener.
			if (needsTPTaskListener) {
				attachTaskListener(profiledTaskName);
			}
		}
	}

	// Collects the token replacements of the project's ReplaceTokenProviders for the run action.
	private static Map buildTokenReplacements(ClassLoader classLoader, final Project project,
			final Lookup lookup) throws Exception {
		// The first ActionConvertor that returns non-null decides the action name, and the rest
		// are skipped; when none does, the run command itself is used.
		Class convertor = classLoader.loadClass("org.netbeans.modules.maven.spi.actions.ActionConvertor");
		Collection<? extends Object> convertors = project.getLookup().lookupAll(convertor);
		String resolved = null;
		for (Object conv : convertors) {
			resolved = (String) invokeInstanceMethod(conv, "convert", new Class[] {
					String.class, Lookup.class }, new Object[] { RUN_ACTION, lookup });
			if (resolved != null) {
				break;
			}
		}
		if (resolved == null) {
			resolved = RUN_ACTION;
		}

		Class replacer = classLoader.loadClass("org.netbeans.modules.maven.spi.actions.ReplaceTokenProvider");
		Collection<? extends Object> replacers = project.getLookup().lookupAll(replacer);
		Map<String, String> props = new HashMap<String, String>();
		for (Object rep : replacers) {
			// Maps from all ReplaceTokenProviders are merged in lookup order, so a later
			// provider's value overwrites an earlier one for the same key.
			Map replaces = (Map) invokeInstanceMethod(rep, "createReplacements",
					new Class[] { String.class, Lookup.class }, new Object[] { resolved, lookup });
			props.putAll(replaces);
		}
		return props;
	}

	/**
	 * Re-enables the profiler once the running task with the given name finishes.
	 */
	private static void attachTaskListener(final String profiledTaskName) {
		// Running tasks are read reflectively from the default ExecutionEngine. Only
		// DefaultSysProcess tasks are matched by name, and the first match gets the listener;
		// failures are swallowed.
		try {
			Method m = ExecutionEngine.getDefault().getClass().getDeclaredMethod(
					"getRunningTasks", new Class[0]);
			m.setAccessible(true);
			Collection<ExecutorTask> c = (Collection<ExecutorTask>) m.invoke(ExecutionEngine
					.getDefault(), new Object[0]);
			for (ExecutorTask et : c) {
				if ("org.netbeans.core.execution.DefaultSysProcess".equals(et.getClass().getName())) {
					String tn = (String) invokeInstanceMethod(et, "getName", new Class[0],
							new Object[0]);
					if (profiledTaskName.equals(tn)) {
						et.addTaskListener(new TaskListener() {
							public void taskFinished(Task task) {
								AlveRoNetBeansProfiler.enabled = true;
							}
						});
						return;
					}
				}
			}
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * A Throwable from patchLookup yields false before the flag is touched; otherwise the flag is
	 * cleared whatever the patch result.
	 */
	private static boolean patchLookupForJ2ee() {
		try {
			boolean result = AlveRoNetBeansProfiler.patchLookup();
			AlveRoNetBeansProfiler.enabled = false;
			return result;
		} catch (Throwable e) {
			return false;
		}
	}

	private static Object invokeStaticMethod(Class cls, String name, Class[] sig, Object[] args)
			throws Exception {
		Method m = cls.getDeclaredMethod(name, sig);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private static Object invokeInstanceMethod(Object obj, String name, Class[] sig, Object[] args)
			throws Exception {
		Method m = obj.getClass().getDeclaredMethod(name, sig);
		m.setAccessible(true);
		return m.invoke(obj, args);
	}

	/**
	 * Returns null when the project has no NbMavenProject in its lookup.
	 */
	private static String getPackagingType(Project project) throws Exception {
		String className = "org.netbeans.modules.maven.api.NbMavenProject";
		Class nbMavenProject = project.getClass().getClassLoader().loadClass(className);

		Object mavenProject = project.getLookup().lookup(nbMavenProject);
		return mavenProject == null ? null : (String) invokeInstanceMethod(mavenProject,
				"getPackagingType", new Class[0], new Object[0]);
	}

}
