/*
 * Starts a Maven project under the AlveRo profiler by driving the NetBeans Maven module through
 * reflection, loading its classes through the project's class loader. launchAsync posts
 * runProfiling to a background worker. runProfiling reads the packaging, builds the run context
 * and token replacements, creates a run config for the run action, injects the agent argument (or,
 * for war, ear and ejb, a profile-mode flag after patching the lookup) and runs it. On the Java EE
 * path PatchedProfiler.enabled is cleared by isLookupPatched and set back to true when the
 * launched task finishes or when the launch throws.
 */
package com.alvero.plugin.netbeans.maven;

import com.alvero.launch.AgentCommand;
import com.alvero.ide.LaunchSettings;
import com.alvero.ide.PluginLog;
import com.alvero.plugin.netbeans.PatchedProfiler;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans.actions.ProfileAction;
import com.alvero.plugin.netbeans.actions.ProjectHelper;
import com.alvero.preconditions.Nullable;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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

public final class MavenRunner {
    /**
     * Action name used to create the run config, to query the convertors and to name the task; it
     * also appears in the message shown when no config exists.
     */
    private static final String RUN_ACTION = "run";

    /**
     * Returns at once; runProfiling runs on the default RequestProcessor and reports any Exception
     * it raises through PluginLog and a message.
     */
    public static void launchAsync(final Project project, final FileObject targetFile) {
        RequestProcessor.getDefault().post(new Runnable() {
            @Override
            public void run() {
                runProfiling(project, targetFile);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void runProfiling(Project project, FileObject targetFile) {
        // Set only on the Java EE path; once the launch has started it attaches the listener that
        // turns PatchedProfiler back on.
        boolean patched = false;
        // Filled only on the Java EE path, after setupTaskName has named the task, and used to
        // find that task once it is running.
        String taskName = null;
        try {

            final String packaging = MavenRunner.getProjectPackaging(project);
            // getProjectPackaging returns null when the project lookup has no NbMavenProject;
            // turning that into an exception lets the catch block log it and tell the user.
            if (packaging == null) throw new Exception("Cannot obtain project information");
            final String packagingLow = packaging.toLowerCase();
            // Packaging is compared in lower case, so "WAR" selects the Java EE path,
            // "nbm-application" the NetBeans module path and "jar" the plain path; any other value
            // is rejected.
            final boolean javaEeApp = "war".equals(packagingLow) || "ear".equals(packagingLow) || "ejb".equals(packagingLow);
            final boolean nbmModuleApp = "nbm".equals(packagingLow) || "nbm-application".equals(packagingLow);
            final boolean regularApp = "jar".equals(packagingLow);
            if (!(javaEeApp || nbmModuleApp || regularApp))
                throw new Exception("Unsupported Maven project type: " + packagingLow);


            final ActionProvider provider = (ActionProvider) project.getLookup().lookup(ActionProvider.class);

            // Only the Maven module's own ActionProvider implementation is handled, because later
            // steps call its private setupTaskName and runGoal by reflection; any other provider
            // makes the method return without a message.
            if (provider == null || !"org.netbeans.modules.maven.ActionProviderImpl"
                    .equals(provider.getClass().getName())) return;

            Lookup context;
            // A target file that has a DataObject is added on top of the default lookup so the run
            // config sees the chosen file; without a target or a DataObject the default lookup is
            // used alone.
            if (targetFile != null) {
                try {
                    DataObject activeData = DataObject.find(targetFile);
                    context = new ProxyLookup(Lookup.getDefault(), Lookups.fixed(activeData));
                } catch (DataObjectNotFoundException e) {
                    context = Lookup.getDefault();
                }
            } else {
                context = Lookup.getDefault();
            }
            // re-run off the event dispatch thread
            if (EventQueue.isDispatchThread()) {
                // On the event dispatch thread the whole method is posted again to a background
                // worker and this call returns, so none of the reflective Maven work below runs on
                // that thread; the packaging checks above simply repeat there.
                RequestProcessor.getDefault().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runProfiling(project, targetFile);
                        } catch (Exception e) {
                            PluginLog.logError(e);
                        }
                    }
                });
                return;
            }
            final ClassLoader mavenClassLoader = project.getClass().getClassLoader();

            Map replacements = buildReplacementMap(mavenClassLoader, project, context);
            // The replacement map is stacked on the context as an extra lookup entry, and
            // createRunConfig receives this combined lookup.
            Lookup runContext = new ProxyLookup(context, Lookups.fixed(replacements));

            Class actionUtils = mavenClassLoader.loadClass("org.netbeans.modules.maven.execute.ActionToGoalUtils");
            // The second parameter type is the project's runtime class, so getDeclaredMethod finds
            // createRunConfig only if it is declared with exactly that class.
            Method methodCreateRunConfig = actionUtils.getDeclaredMethod("createRunConfig", String.class, project.getClass(), Lookup.class);
            methodCreateRunConfig.setAccessible(true);

            Object config = methodCreateRunConfig.invoke(null, RUN_ACTION, project, runContext);
            // A null config means the Maven module maps no goals to the run action; the user is
            // told and nothing is launched.
            if (config == null) {
                ProfileAction.showMessage("No handling for action: " + RUN_ACTION);
                return;
            }

            Class runConfig = mavenClassLoader.loadClass("org.netbeans.modules.maven.api.execute.RunConfig");
            Method methodSetProperty = runConfig.getDeclaredMethod("setProperty", String.class, String.class);
            methodSetProperty.setAccessible(true);

            // The JDK platform comes from the project's shared netbeans.hint.jdkPlatform auxiliary
            // property; it and the saved profiler options must pass validation, or the method
            // returns without launching.
            JavaPlatform platform = ProjectHelper.findPlatformByAntName(
                    ((AuxiliaryProperties) project.getLookup().lookup(AuxiliaryProperties.class)).get("netbeans.hint.jdkPlatform", true));
            final LaunchSettings settings = new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions());
            if (!ProfileAction.validateLaunchSettings(settings, platform)) {
                return;
            }

            // The agent argument is built from the settings, the project name and
            // ProjectHelper.getCount(), with spaces quoted on Unix.
            String newArg = new AgentCommand(settings, "", ProjectHelper.getProjectName(project), ProjectHelper.getCount())
                    .toAgentPath(AgentCommand.QuoteStyle.QUOTE_SPACES_ON_UNIX);

            Method methodGetProperties = runConfig.getDeclaredMethod("getProperties");
            methodGetProperties.setAccessible(true);
            Map properties = (Map) methodGetProperties.invoke(config);

            if (regularApp) {
                String oldVal = (String) properties.get("exec.args");
                // The quoted agent argument goes in front of any existing exec.args: with
                // exec.args -Xmx1g and argument A the new value is "A" -Xmx1g, and with none it is
                // "A" followed by a space.
                methodSetProperty.invoke(config, "exec.args", "\"" + newArg + "\" " + (oldVal != null ? oldVal : ""));
            } else if (nbmModuleApp) {
                String oldVal = (String) properties.get("netbeans.run.params");
                // For NetBeans modules the argument goes into netbeans.run.params with the -J
                // prefix, which passes it on as a JVM option, again before any previous value.
                methodSetProperty.invoke(config, "netbeans.run.params", "\"-J" + newArg + "\" " + (oldVal != null ? oldVal : ""));
            } else {
                // Java EE packaging gets no agent argument; the lookup must be patched first, and
                // the config only gets netbeans.deploy.profilemode set to true.
                boolean lookupPatched = isLookupPatched();
                if (!lookupPatched) {
                    throw new Exception("Patching Lookup for Java EE failed");
                }
                methodSetProperty.invoke(config, "netbeans.deploy.profilemode", "true");
                patched = true;
            }

            // Runs the provider's own setupTaskName on the config so the task gets a display name;
            // on the Java EE path that name is read back next.
            invokeReflective(provider, "setupTaskName", new Class[]{String.class, runConfig, Lookup.class}, new Object[]{RUN_ACTION, config, context});

            if (patched) {
                Method methodGetTaskDisplayName = runConfig.getDeclaredMethod("getTaskDisplayName");
                methodGetTaskDisplayName.setAccessible(true);
                taskName = (String) methodGetTaskDisplayName.invoke(config);
            }

            Class runUtils = mavenClassLoader.loadClass("org.netbeans.modules.maven.api.execute.RunUtils");
            try {
                // RunUtils.run(RunConfig) is tried first; where that static method does not exist,
                // the provider's runGoal(config, true) is called instead.
                Method methodRun = runUtils.getDeclaredMethod("run", runConfig);
                methodRun.setAccessible(true);
                methodRun.invoke(null, config);
            } catch (NoSuchMethodException e) {
                invokeReflective(provider, "runGoal", new Class[]{runConfig, boolean.class}, new Object[]{config, true});
            }
            // Only a launch that started after patching gets the listener; a failed one re-enables
            // the profiler in the catch block instead.
            if (patched) {
                MavenRunner.attachTaskListener(taskName);
            }
        } catch (Exception e) {
            if (patched) {
                PatchedProfiler.enabled = true;
            }
            PluginLog.logError(e);
            ProfileAction.showMessage("Can't start Maven:\n" + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> buildReplacementMap(ClassLoader mavenClassLoader, Project project, Lookup context) {
        // The first ActionConvertor that maps run to a non-null name wins, with run itself as the
        // fallback. Every ReplaceTokenProvider's map for that name is then merged, so a later
        // provider overwrites an earlier one's key.
        try {
            Class convertorClass = mavenClassLoader.loadClass("org.netbeans.modules.maven.spi.actions.ActionConvertor");
            Collection convertors = project.getLookup().lookupAll(convertorClass);
            String action = null;
            for (Object convertor : convertors) {
                action = (String) invokeReflective(convertor, "convert", new Class[]{String.class, Lookup.class}, new Object[]{RUN_ACTION, context});
                if (action != null) break;
            }
            if (action == null) action = RUN_ACTION;
            Class providerClass = mavenClassLoader.loadClass("org.netbeans.modules.maven.spi.actions.ReplaceTokenProvider");
            Collection providers = project.getLookup().lookupAll(providerClass);
            Map<String, String> replacements = new HashMap<String, String>();
            for (Object provider : providers) {
                replacements.putAll((Map<String, String>) invokeReflective(provider, "createReplacements", new Class[]{String.class, Lookup.class}, new Object[]{action, context}));
            }
            return replacements;
        } catch (Throwable throwable) {
            // Reflection failures are rethrown unchanged through sneakyThrow and reach
            // runProfiling's catch block when they are Exceptions.
            throw sneakyThrow(throwable);
        }
    }

    private static void attachTaskListener(String taskName) {
        // re-enables the patched profiler once the running task with this name finishes
        try {
            ExecutionEngine engine = ExecutionEngine.getDefault();
            // getRunningTasks is a private method of the engine's runtime class and is reached
            // only by reflection.
            Method methodGetRunningTasks = engine.getClass().getDeclaredMethod("getRunningTasks");
            methodGetRunningTasks.setAccessible(true);
            Collection<ExecutorTask> tasks = (Collection<ExecutorTask>) methodGetRunningTasks.invoke(ExecutionEngine.getDefault());
            // Only the first DefaultSysProcess whose getName equals taskName gets the listener; if
            // none matches, nothing is attached.
            for (final ExecutorTask task : tasks) {
                if ("org.netbeans.core.execution.DefaultSysProcess".equals(task.getClass()
                        .getName())
                        && taskName.equals(invokeReflective(task, "getName", new Class[0], new Object[0]))) {
                    task.addTaskListener(new TaskListener() {
                        @Override
                        public void taskFinished(Task t) {
                            PatchedProfiler.enabled = true;
                        }
                    });
                    break;
                }
            }
        } catch (Throwable e) {
            // best effort: failures are ignored
        }
    }

    /**
     * Any throwable counts as failure; enabled is cleared only when patchLookup returns true.
     */
    public static boolean isLookupPatched() {
        try {
            boolean patchLookup = PatchedProfiler.patchLookup();
            if (patchLookup) {
                // The enabled flag cleared here is set back to true by the task-finish listener or
                // by runProfiling's catch block.
                PatchedProfiler.enabled = false;
            }
            return patchLookup;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Finds the method declared on the object's exact runtime class, not an inherited one, and
     * makes it accessible before invoking; exceptions thrown by the target arrive wrapped in
     * InvocationTargetException.
     */
    private static Object invokeReflective(Object object, String methodName, Class[] argClasses, Object[] args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class clazz = object.getClass();
        Method method = clazz.getDeclaredMethod(methodName, argClasses);
        method.setAccessible(true);
        return method.invoke(object, args);
    }

    @Nullable
    private static String getProjectPackaging(Project project) {
        try {
            Class nbMavenProjectClass = project.getClass().getClassLoader().loadClass("org.netbeans.modules.maven.api.NbMavenProject");
            Object nbMavenProject = project.getLookup().lookup(nbMavenProjectClass);
            if (nbMavenProject == null) {
                return null;
            }
            return (String) invokeReflective(nbMavenProject, "getPackagingType", new Class[0], new Object[0]);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // treats the path as ending; the unchecked cast to T means nothing is ever returned.
        throw (T) thrown;
    }

}
