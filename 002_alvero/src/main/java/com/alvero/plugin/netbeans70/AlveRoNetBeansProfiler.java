/*
 * Puts a wrapper around the IDE's registered server profiler so that application server launches
 * can carry this tool's agent. patchLookup swaps the wrapper into the default Lookup in place of
 * the profiler instance found there. After that, every Profiler call goes through the static
 * enabled flag. When the flag is true, the call is forwarded to the wrapped delegate. When it is
 * false, getSettings builds its own JVM settings with an agent argument, and shutdown reports
 * completion through the wrapper itself acting as a ProgressObject. The listeners and the last
 * status are shared between shutdown, fireStatus and addProgressListener.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.agent.AgentCommandLine;
import com.alvero.agent.AgentOptions;
import com.alvero.agent.AgentPaths;
import com.alvero.agent.ErrorLog;
import com.alvero.plugin.netbeans70.navigation.PlatformUtils;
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

/**
 * Profiler hooker for NB 7.x
 */
@SuppressWarnings("rawtypes")
public final class AlveRoNetBeansProfiler implements Profiler, ProgressObject {

  // Settings

  public static boolean enabled = true;

  private static boolean isEnabled() {
    return enabled;
  }

  // Profiler Service

  private final Profiler delegate;

  /**
   * The delegate is the profiler found in the Lookup before patching, and the wrapper keeps it for
   * its whole life.
   */
  public AlveRoNetBeansProfiler(Profiler delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean attachProfiler(Map map) {
    if (isEnabled()) {
      return delegate.attachProfiler(map);
    }
    // With forwarding off, attaching is reported as successful without contacting any profiler.
    return true;
  }

  @Override
  public ProfilerServerSettings getSettings(String instanceName) {
    if (isEnabled()) {
      return delegate.getSettings(instanceName);
    }
    // Runs the self-built path below without asking for a server start.
    return getSettings(instanceName, false);
  }

  // Install path extraction code

  private static FileObject ensureFolder(String path) throws IOException {
    // A null or blank path falls back to the JDK the IDE itself runs on.
    if (path == null || path.trim().length() < 1) {
      return FileUtil.createFolder(FileUtil.normalizeFile(new File(javaHome())));
    }
    File f = new File(path);
    // A path that does not exist yields null, so a caller that dereferences the result ends up in
    // its own catch block.
    if (!f.exists()) {
      return null;
    }
    // A file path is lifted two levels to the platform home, for example /opt/jdk/bin/java becomes
    // /opt/jdk.
    return FileUtil.createFolder(FileUtil.normalizeFile(f.isDirectory() ? f : f.getParentFile().getParentFile()));
  }

  private static String javaHome() {
    String s = System.getProperty("java.home");
    // The suffix is four characters, separator plus "jre", so /opt/jdk/jre becomes /opt/jdk.
    if (s.endsWith(File.separatorChar + "jre")) {
      s = s.substring(0, s.length() - 4);
    }
    return s;
  }

  // Profiler settings

  private static String glassFishJavaHome(DeploymentManager dm) {
    try {
      Method m = dm.getClass().getDeclaredMethod("getCommonServerSupport");
      m.setAccessible(true);
      Object css = m.invoke(dm);
      m = css.getClass().getDeclaredMethod("getInstanceProperties");
      m.setAccessible(true);
      Map instanceProperties = (Map) m.invoke(css);
      FileObject fo = ensureFolder((String) instanceProperties.get("java.platform"));
      return fo.getPath();
    } catch (Throwable th) {
    }
    return null;
  }

  /**
   * Reads the WebLogic domain's runtime properties through reflection and picks a JDK home based
   * on the instance's vendor property. Any exception results in null.
   */
  private static String weblogicJavaHome(DeploymentManager dm) {
    try {
      Method m = dm.getClass().getDeclaredMethod("getInstanceProperties");
      m.setAccessible(true);
      InstanceProperties instanceProperties = (InstanceProperties) m.invoke(dm);
      String domainHome = instanceProperties.getProperty("domainRoot");
      ClassLoader cl = dm.getClass().getClassLoader();
      Class<?> cls = cl.loadClass("org.netbeans.modules.j2ee.weblogic9.WLPluginProperties");
      m = cls.getDeclaredMethod("getRuntimeProperties", String.class);
      m.setAccessible(true);
      Properties properties = (Properties) m.invoke(null, domainHome);
      String vendor = instanceProperties.getProperty("vendor");
      Object javaHomeValue = properties.get("java_home");
      // java_home can hold either a plain string or a nested Properties table keyed by vendor.
      // This line tells the two cases apart.
      Properties buildRuntimeProperties = javaHomeValue instanceof Properties ? (Properties) javaHomeValue : null;
      if ("Oracle".equals(vendor) /* BEA */) {
        return properties.getProperty("bea_java_home");
      } else if ("Sun".equals(vendor)) {
        return properties.getProperty("sun_java_home");
      } else if (buildRuntimeProperties == null) {
        return properties.getProperty("java_home");
      } else if (vendor == null || vendor.trim().isEmpty()) {
        return buildRuntimeProperties.getProperty("");
      } else {
        return buildRuntimeProperties.getProperty(vendor);
      }
    } catch (Throwable th) {
    }
    return null;
  }

  @Override
  public ProfilerServerSettings getSettings(String instanceName, boolean startServer) {
    if (isEnabled()) {
      return delegate.getSettings(instanceName, startServer);
    }

    // The instance name must be registered, because the instance is used below without a null
    // check.
    ServerInstance instance = ServerRegistry.getInstance().getServerInstance(instanceName);
    Project main = OpenProjects.getDefault().getMainProject();
    // The main project's name is preferred. If no main project is set, the server's display name
    // is used to label the agent argument.
    String projectName = main != null ? PlatformUtils.getProjectDisplayName(main) : instance.getDisplayName();

    DeploymentManager dm = instance.getDeploymentManager();
    String dmClassName = dm.getClass().getName();
    // The server type is detected by the suffix of the deployment manager class name. It decides
    // which JDK lookup runs and which JVM arguments are passed.
    boolean glassfish = dmClassName.endsWith("Hk2DeploymentManager");
    boolean weblogic = dmClassName.endsWith("WLDeploymentManager");

    JavaPlatform jp = instance.getJ2eePlatform().getJavaPlatform();
    if (jp == null) {
      jp = JavaPlatform.getDefault();
    }

    AgentOptions agentOptions = createAgentOptions();
    // For GlassFish and WebLogic the JDK home comes from the server configuration, and may be null
    // if that lookup fails. Other servers use the install path of the Java platform chosen above.
    String jvmHome = glassfish ? glassFishJavaHome(dm) : (weblogic ? weblogicJavaHome(dm) : PlatformUtils.getInstallPath(jp));
    AgentPaths.applyAgentPath(agentOptions, jvmHome);

    String agentArg = AgentCommandLine.buildAgentArgument(agentOptions, projectName, AgentCommandLine.QuoteStyle.QUOTE_NOTHING);
    // Non-GlassFish servers also get the ASQuickStartup=false system property in addition to the
    // agent argument.
    String[] jvmArgs = glassfish ? new String[] { agentArg } : new String[] { agentArg, "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false" };
    return new ProfilerServerSettings(jp, jvmArgs, new String[0]);
  }
  
  /**
   * Starts from the options saved in the IDE settings, then has ensureDelayOption applied before
   * use.
   */
  private static AgentOptions createAgentOptions() {
    AgentOptions agentOptions = new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions());
    agentOptions.ensureDelayOption();
    return agentOptions;
  }

  @Override
  public int getState() {
    if (isEnabled()) {
      return delegate.getState();
    }
    // With forwarding off, the fixed value 3 is reported.
    return 3;
  }

  @Override
  public void notifyStarting() {
    if (isEnabled()) {
      delegate.notifyStarting();
    }
  }

  @Override
  public ProgressObject shutdown() {
    if (isEnabled()) {
      return delegate.shutdown();
    }
    // Stopping is reported as already complete, synchronously, to every current listener. The
    // wrapper is returned as the progress object.
    fireStatus(new StopStatus("Server stopped", StateType.COMPLETED));
    return this;
  }

  // ProgressObject

  @Override
  public void cancel() {
    // Unavailable
  }

  @Override
  public void stop() {
    // Unavailable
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
    // Null until shutdown first fires a status.
    return status;
  }

  private Vector listeners;
  private DeploymentStatus status;

  /**
   * The listener list is created lazily on first registration.
   */
  @Override
  public void addProgressListener(ProgressListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(listener);
    // A listener added after a finished status is still told about it. The replay is posted to the
    // RequestProcessor, and it fires again to every registered listener, not only the new one.
    boolean p = status != null && !status.isRunning();
    if (p) {
      RequestProcessor.getDefault().post(new Runnable() {
        @Override
        public void run() {
          fireStatus(status);
        }
      });
    }
  }

  /**
   * The status is stored before notifying, so getDeploymentStatus and late listeners see it.
   */
  private void fireStatus(DeploymentStatus status) {
    ProgressEvent event = new ProgressEvent(this, null, status);
    this.status = status;
    ProgressListener[] listenerArray = null;
    // The list is copied under the lock and the listeners are called outside it. This way,
    // callbacks that add or remove listeners do not change the array being iterated.
    synchronized (this) {
      if (listeners != null) {
        listenerArray = (ProgressListener[]) listeners.toArray(new ProgressListener[listeners.size()]);
      }
    }
    if (listenerArray != null) {
      for (ProgressListener listener : listenerArray) {
        listener.handleProgressEvent(event);
      }
    }
  }

  @Override
  public void removeProgressListener(ProgressListener listener) {
    if (listeners == null) {
      return;
    }
    listeners.removeElement(listener);
  }

  @Override
  public ClientConfiguration getClientConfiguration(TargetModuleID id) {
    return null;
  }

  // Patching method

  public static boolean patchLookup() {
    Lookup.Template<Profiler> t = new Lookup.Template<Profiler>(Profiler.class);
    Lookup.Item<Profiler> pi = Lookup.getDefault().lookupItem(t);
    if (pi == null) {
      return false;
    }
    Profiler profiler = pi.getInstance();
    if (profiler instanceof AlveRoNetBeansProfiler) {
      return true;
    }
    if (!"org.openide.util.lookup.MetaInfServicesLookup$P".equals(pi.getClass().getName())) {
      return false;
    }
    // Replace the instance held by the lookup item with a wrapper around it
    try {
      Field f = pi.getClass().getDeclaredField("object");
      f.setAccessible(true);
      f.set(pi, new AlveRoNetBeansProfiler(profiler));
    } catch (Exception th) {
      return false;
    }
    // The Lookup is queried again to confirm that the swapped instance is what callers now
    // receive. A mismatch is logged.
    profiler = Lookup.getDefault().lookup(Profiler.class);
    boolean ok = profiler instanceof AlveRoNetBeansProfiler;
    if (!ok) {
      ErrorLog.log("Patching failed: " + (profiler != null ? profiler.getClass().getName() : "null"));
      return false;
    } else {
      return true;
    }
  }

  /**
   * An immutable status whose action and command are fixed to EXECUTE and STOP. The completed,
   * failed and running flags are all derived from the single state value.
   */
  private static final class StopStatus implements DeploymentStatus {

    private final StateType state;
    private final String message;

    public StopStatus(String message, StateType state) {
      this.message = message;
      this.state = state;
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
      return state == StateType.COMPLETED;
    }

    @Override
    public boolean isFailed() {
      return state == StateType.FAILED;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public boolean isRunning() {
      return state == StateType.RUNNING;
    }

    @Override
    public StateType getState() {
      return state;
    }
  }
}
