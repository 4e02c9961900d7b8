/*
 * Holds the agent's process-wide state in static fields and exposes the Java-side entry points
 * marked @JniCall, most of which report through AgentNatives. init stores the startup
 * configuration and routes Logger output to the agent log. If attached, it patches class
 * visibility in two application servers, installs the startup triggers and runs the JVM-start
 * trigger actions, then hands every system property to AgentNatives. setTriggers diffs a new
 * trigger description against the current listener list: it unregisters probes of dropped method
 * listeners, generates and registers probes for new ones, then binds each probe class to its
 * listener. captureSnapshot1 picks the directory and file name, then dispatches by format to an
 * HPROF dump, a JFR dump or AgentNatives. Most other methods read the fields init fills in.
 */
package com.alvero.runtime;

import com.alvero.Constants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.oome.OomeDumper;
import com.alvero.oome.OomeDumperStatus;
import com.alvero.probes.WindowsProcessHelper;
import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.JvmExitListenerImpl;
import com.alvero.probes.triggers.JvmStartListenerImpl;
import com.alvero.probes.triggers.MethodListenerImpl;
import com.alvero.probes.triggers.MethodListenerProbeGenerator;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.TriggerListenerTypeFactoryYjpAgent;
import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.probes.triggers.actions.ActionUtil;
import com.alvero.probes.youmonitor.EventWriter;
import com.alvero.util.ArrayUtils;
import com.alvero.util.FileUtil;
import com.alvero.util.JavaTypeValidator;
import com.alvero.util.Properties;
import com.alvero.util.Quoter;
import com.alvero.util.SnapshotFileCreator;
import com.alvero.util.Strings;
import com.alvero.util.logging.LogUtil;
import com.alvero.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"UnnecessaryFullyQualifiedName", "WeakerAccess", "unused", "ConstantConditions", "SameParameterValue", "StringOperationCanBeSimplified"})
public final class Core {
  // Stays -1 until init stores the value from AgentNatives.getPid().
  public static int ourPid = -1;
  @Nullable
  public static String ourLogFilePath;
  @SuppressWarnings("StringBufferField")
  @Nullable
  public static String ourEnvironmentAsString;
  @Nullable
  public static String ourWorkingDirectory;
  // Null until init runs; captureSnapshot1 passes it to SnapshotFileCreator when building file
  // names.
  public static String ourAppName;
  @NotNull
  public static String ourAlternateSnapshotDir = "";
  @NotNull
  public static String ourTriggersOutDir = "";
  // Kept as this default when init receives an empty format; captureSnapshotOnExit appends
  // "-shutdown" to whatever value is current.
  @NotNull
  public static String ourSnapshotNameFormat = "{app_name}-{date}";
  public static int ourTelemetryPeriodMs;
  public static int ourTelemetryLimit;
  public static long ourStartTimeMs;
  @NotNull
  public static final String ourAppFullName = "AlveRo Java Profiler 2026.3.155";
  // setTriggers never edits this list in place; it assigns a new list. A for-each loop that
  // already read the old reference keeps iterating the old list.
  @NotNull
  private static ArrayList<? extends TriggerListener<ActionImpl>> ourListeners = new ArrayList<TriggerListener<ActionImpl>>();
  // Gates the MXBean-based paths: while false, HPROF capture is refused and getOomeDumperStatus
  // reports UNKNOWN instead of asking OomeDumper.
  public static boolean ourCanAccessMBeans;
  // Filled by setAddressAndLaunchUi with an unresolved address, so no DNS lookup happens there.
  public static InetSocketAddress ourAgentAddress;
  // Turns a textual trigger description into listener objects for setTriggers.
  @NotNull
  private static final TriggerListenerTypeFactoryYjpAgent ourTriggerListenerTypeFactory = new
      TriggerListenerTypeFactoryYjpAgent();


  // Only static members are used; no instance is ever created.
  private Core() {
  }


  // Returns false only when an exception escapes the trigger setup or the JVM-start phase. A
  // non-null error string from setTriggers does not count as a failure here. The steps run in
  // order: fields, log handler, server patching, triggers, start actions, properties.
  @JniCall
  static boolean init(@NotNull String appName,
                      @NotNull String snapshotNameFormat,
                      @NotNull String alternateSnapshotDir,
                      @NotNull String logFilePath,
                      @NotNull String environmentAsString,
                      @NotNull String workingDirectory,
                      int telemetryLimit,
                      int telemetryPeriodMs,
                      boolean isAttached,
                      @NotNull String startupTriggersDescription,
                      @NotNull String triggersOutDir) {
    ourPid = AgentNatives.getPid();
    ourLogFilePath = logFilePath;
    ourEnvironmentAsString = environmentAsString;
    ourWorkingDirectory = workingDirectory;
    ourTelemetryPeriodMs = telemetryPeriodMs;
    ourAppName = appName;
    // An empty format leaves the default in place instead of producing empty snapshot names.
    if (!snapshotNameFormat.isEmpty()) {
      ourSnapshotNameFormat = snapshotNameFormat;
    }
    ourTelemetryLimit = telemetryLimit;
    ourAlternateSnapshotDir = alternateSnapshotDir;
    ourTriggersOutDir = triggersOutDir;
    // Every later Logger message, including the exception, is formatted by LogUtil and written
    // through AgentNatives.
    Logger.getLogger().addHandler((timestamp, level, message, throwable) -> {
      AgentNatives.messageToLogFile(LogUtil.format(null, level, message, throwable));
    });

    try {
      // Server patching runs only in attach mode and before any trigger is installed. Its own
      // failures are swallowed inside agentLoadingSupportOnAttach.
      if (isAttached) {
        agentLoadingSupportOnAttach();
      }
      // append is false, so the startup description replaces the initially empty listener list.
      setTriggers(startupTriggersDescription, false, isAttached);
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Cannot start", e);
      return false;
    }

    try {
      if (Constants.OS_WINDOWS) {
        WindowsProcessHelper.ensureListenerThreadCreated();
      }


      // JVM-start actions run once, here, with every context argument null. A failing listener is
      // logged, and the loop moves on to the next one.
      for (TriggerListener<ActionImpl> listener : ourListeners) {
        if (!(listener instanceof JvmStartListenerImpl)) continue;
        try {
          JvmStartListenerImpl startListener = (JvmStartListenerImpl) listener;
          for (ActionImpl action : startListener.getActions()) {
            ActionUtil.performSafe(action, null, null, null, null, null, null, null, null);
          }
          startListener.onActionsCompleted();
        } catch (Throwable e) {
          AgentNatives.errorToLogFile("Trigger failed", e);
        }
      }
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Cannot start", e);
      return false;
    }

    // Reached only if both phases above succeeded; each failure path returns before the properties
    // are sent.
    initializeProperties();

    return true;
  }

  @JniCall
  static void runTelemetryThread(boolean enableOomeDumper) {
    // Creates a TelemetryThread and calls its run method directly, passing the flag through.
    new TelemetryThread().run(enableOomeDumper);
  }

  @JniCall
  static void runOnJvmExitTriggers() {
    // Mirrors the JVM-start loop in init. Each exit listener's actions run with null context, and
    // one listener's failure does not stop the others.
    for (TriggerListener<ActionImpl> listener : ourListeners) {
      if (!(listener instanceof JvmExitListenerImpl)) continue;
      try {
        JvmExitListenerImpl jvmExitListener = (JvmExitListenerImpl) listener;
        for (ActionImpl action : jvmExitListener.getActions()) {
          ActionUtil.performSafe(action, null, null, null, null, null, null, null, null);
        }
        jvmExitListener.onActionsCompleted();
      } catch (Throwable e) {
        AgentNatives.errorToLogFile("Trigger failed", e);
      }
    }
  }

  @JniCall
  static void notifyYmOnJvmExit() {
    // The exception is caught and logged so the exit sequence that calls this continues.
    try {
      EventWriter.onJvmExit();
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Cannot write JvmExit event", e);
    }
  }


  @NotNull
  static synchronized ArrayList<? extends TriggerListener<ActionImpl>> getListeners() {
    return ourListeners;
  }


  // Returns null on success or the error text from AgentNatives.errorToLogFile. Example: the
  // current listeners are A and B and the new description holds B and C. B's existing object is
  // kept, C is created and registered, and A's probe class is unregistered if A is a method
  // listener that has one.
  @JniCall
  @Nullable
  static synchronized String setTriggers(@NotNull String triggerDescription, boolean append,
                                         boolean isStartupTriggersInAttachMode) {
    String allTriggersDescription;
    // In append mode the current listeners are serialized in front of the new text. They then
    // match themselves below and survive unchanged.
    if (append) {
      AgentNatives.messageToLogFile("setTriggers: (appending):\n" + triggerDescription);
      allTriggersDescription = Serialization.serializeListeners(ourListeners) + triggerDescription;
    } else {
      AgentNatives.messageToLogFile("setTriggers:\n" + triggerDescription);
      allTriggersDescription = triggerDescription;
    }

    int listenerCount = ourListeners.size();

    // Serialized form of each current listener. An entry is set to null once a new listener has
    // claimed it, and any entry still non-null later marks a listener to drop.
    String[] triggersToUnregister = new String[listenerCount];
    for (int i = 0; i < listenerCount; i++) {
      triggersToUnregister[i] = ourListeners.get(i).serialize();
    }

    ArrayList<TriggerListener<ActionImpl>> result = new ArrayList<>();
    ArrayList<TriggerListener<ActionImpl>> triggersToAdd = new ArrayList<>();

    nextUserListener:
    for (TriggerListener<ActionImpl> newListener : ourTriggerListenerTypeFactory.deserialize(allTriggersDescription)) {
      // Validation happens before any state changes. An invalid pattern or instanceof type returns
      // at once, and the old listeners and probes stay active.
      if (newListener instanceof MethodListenerImpl) {
        MethodListenerImpl methodListener = (MethodListenerImpl) newListener;
        String error = AgentNatives.validateMethodPattern(methodListener.myMethodPattern);
        if (error != null) {
          return AgentNatives.errorToLogFile("Invalid method pattern '" + methodListener.myMethodPattern + "': " + error);
        }
        String typeError = JavaTypeValidator.validateJavaTypeOrEmpty(methodListener.myInstanceOf, true);
        if (typeError != null) {
          return AgentNatives.errorToLogFile(typeError);
        }
      }

      String newDescription = newListener.serialize();
      // Matching compares serialized text and consumes the first equal entry. If the description
      // holds two identical triggers and only one exists, the first reuses it and the second
      // becomes a new listener.
      for (int i = 0; i < listenerCount; i++) {
        if (newDescription.equals(triggersToUnregister[i])) {
          result.add(ourListeners.get(i));
          triggersToUnregister[i] = null;
          continue nextUserListener;
        }
      }

      triggersToAdd.add(newListener);
      result.add(newListener);
    }

    // Only dropped method listeners that have a generated probe class need native unregistration.
    // Other dropped listeners just vanish from the list.
    ArrayList<String> probeClassNamesToUnregister = new ArrayList<>();
    for (int i = 0; i < listenerCount; i++) {
      if (triggersToUnregister[i] != null) {
        TriggerListener<ActionImpl> trigger = ourListeners.get(i);
        if (trigger instanceof MethodListenerImpl) {
          MethodListenerImpl methodListener = (MethodListenerImpl) trigger;
          String generatedProbeClass = methodListener.getGeneratedProbeClass();
          if (generatedProbeClass != null) {
            probeClassNamesToUnregister.add(generatedProbeClass);
          }
        }
      }
    }

    AgentNatives.messageToLogFile("setTriggers: to unregister: " + probeClassNamesToUnregister.size());
    if (!probeClassNamesToUnregister.isEmpty()) {
      AgentNatives.unregisterProbes(ArrayUtils.toStringArray(probeClassNamesToUnregister));
      AgentNatives.messageToLogFile("setTriggers: unregistered");
    }

    // The new list is installed before probe registration, so if registration fails below, the
    // error is returned while this list stays in place.
    ourListeners = result;

    ArrayList<byte[]> methodListenerProbes = new ArrayList<>();

    for (TriggerListener<ActionImpl> trigger : triggersToAdd) {
      if (!(trigger instanceof MethodListenerImpl)) {
         continue;
      }

      MethodListenerImpl methodListener = (MethodListenerImpl) trigger;

      // A probe is generated only for a method listener with at least one enter, return or
      // exception action.
      if (
        !methodListener.getOnEnterActions().isEmpty() ||
          !methodListener.getOnReturnActions().isEmpty() ||
          !methodListener.getOnExceptionActions().isEmpty()
      ) {
        methodListenerProbes.add(MethodListenerProbeGenerator.generateProbeByTemplate(methodListener));
      }
    }

    AgentNatives.messageToLogFile("setTriggers: method listeners to register: " + methodListenerProbes.size());
    if (!methodListenerProbes.isEmpty()) {
      String errors = AgentNatives.registerProbesByBytecode(
        methodListenerProbes.toArray(new byte[0][]),
        true,
        isStartupTriggersInAttachMode
      );
      if (errors != null) {
        return AgentNatives.errorToLogFile("Failed to register method listeners: " + errors);
      }
      AgentNatives.messageToLogFile("setTriggers: method listeners registered");
    }

    // After native registration, each generated class's static setMethodListener is called
    // reflectively to hand it its listener object. A failure is logged per class and the loop
    // continues.
    for (TriggerListener<ActionImpl> trigger : triggersToAdd) {
      if (!(trigger instanceof MethodListenerImpl)) {
        continue;
      }

      MethodListenerImpl methodListener = (MethodListenerImpl) trigger;

      String generatedProbeClass = methodListener.getGeneratedProbeClass();
      if (generatedProbeClass == null) {
        continue;
      }

      try {
        Class<?> probeClass = Class.forName(generatedProbeClass);
        Method setMethodListener = probeClass.getDeclaredMethod(
          "setMethodListener", MethodListenerImpl.class
        );
        setMethodListener.setAccessible(true);
        setMethodListener.invoke(null, methodListener);
      } catch (Throwable e) {
        AgentNatives.errorToLogFile("Failed to set actions",e);
      }
    }

    AgentNatives.messageToLogFile("setTriggers: OK");
    // Reports the full combined description, including appended listeners, not just the argument.
    Messages.message("Profiler", "Triggers set", allTriggersDescription);
    return null;
  }


  // Example: profilerDir "/opt/p" on a non-Windows system gives "/opt/p/bin/profiler.sh", started
  // with "/opt/p/bin" as its working directory. Any failure is only logged.
  private static void launchUi(@NotNull String sessionSearchId, @NotNull String profilerDir, int idePort) {
    try {
      String exePath;
      if (Constants.OS_WINDOWS) {
        exePath = profilerDir + "\\bin\\" + "profiler" + ".exe";
      } else {
        exePath = profilerDir + "/bin/" + "profiler" + ".sh";
      }

      AgentNatives.messageToLogFile("Launching AlveRo Java Profiler UI: " + exePath);

      ProcessBuilder processBuilder = new ProcessBuilder(exePath);
      processBuilder.directory(new File(exePath).getParentFile());
      addCommandLineOptionAndEnvironment(processBuilder, "-ideport", Integer.toString(idePort));
      addCommandLineOptionAndEnvironment(processBuilder, "-session_search_id", sessionSearchId);
      // Passing null lets getSnapshotDirectory fall back to its default when no alternate
      // directory is set; the path is quoted before it is passed.
      addCommandLineOptionAndEnvironment(processBuilder, "-snapshotdir", Quoter.quote(getSnapshotDirectory(null)));
      Process process = processBuilder.start();
      // Both output streams are drained on daemon threads so the child process does not block on a
      // full pipe.
      new MyProcessOutputReader(process.getInputStream(), "YJPAgent-UiLauncher-IR").start();
      new MyProcessOutputReader(process.getErrorStream(), "YJPAgent-UiLauncher-ER").start();
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Cannot launch AlveRo Java Profiler UI", e);
    }
  }


  // Adds the option as a single "option=value" argument. On macOS the value is also put in an
  // environment variable. Example: "-ideport" becomes "_ideport", then "_IDEPORT", giving the key
  // "Y_UI__IDEPORT" with a double underscore.
  private static void addCommandLineOptionAndEnvironment(@NotNull ProcessBuilder processBuilder, @NotNull String optionPrefix, @NotNull String value) {
    processBuilder.command().add(optionPrefix + "=" + value);

    if (!Constants.OS_MAC) {
      return;
    }

    // On macOS the value is additionally passed via an environment variable
    Map<String, String> env;
    try {
      env = processBuilder.environment();
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("ProcessBuilder.environment() failed when launching the UI", e);
      return;
    }

    env.put("Y_UI_" + optionPrefix.replace('-', '_').toUpperCase(Locale.ROOT), value);
  }


  // Uses cause 1 with an empty annotation and directory, and discards the returned error and path.
  public static void triggerSnapshot(int snapshotFormat,
                                     @NotNull String optionalFileName) {
    captureSnapshot1(snapshotFormat, 1, optionalFileName, "", "");
  }


  // Returns a two-element array in which exactly one slot is non-null: an error message, or the
  // path of the snapshot that was written.
  @NotNull
  @JniCall
  // return [errorMessage, pathToSnapshot]
  static String[] captureSnapshot1(int snapshotFormat,
                                   int snapshotCause,
                                   @NotNull String optionalFileName,
                                   @NotNull String annotation,
                                   @NotNull String snapshotDirectoryPassedToController) {
    File snapshotDir = getSnapshotDirectory(snapshotDirectoryPassedToController);
    // mkdirs failures are not reported directly; they are caught by the isDirectory and
    // write-access checks below.
    FileUtil.mkdirsSafe(snapshotDir);

    if (!snapshotDir.isDirectory()) {
      String error = "Path to snapshot directory does not represent a directory: " + snapshotDir.getAbsolutePath();
      return new String[]{error, null};
    }
    if (!FileUtil.canWrite(snapshotDir)) {
      String error = "User " + Properties.user_name + " has no write access to the directory " + snapshotDir;
      return new String[]{error, null};
    }

    // Format 2 selects HPROF and 3 selects JFR. Any other value goes to
    // AgentNatives.captureSnapshotSafe along with the format and cause.
    boolean isHprof = snapshotFormat == 2;
    boolean isJfr = snapshotFormat == 3;
    // Strings.notEmpty chooses between the caller's name and ourSnapshotNameFormat. The extension
    // follows the format: .jfr, .hprof or .snapshot.
    File snapshotFile = SnapshotFileCreator.createSnapshotFile(
      Strings.notEmpty(optionalFileName, ourSnapshotNameFormat), snapshotDir, ourAppName,
      AgentNatives.getPid(),
      isJfr ? ".jfr" : isHprof ? ".hprof" : ".snapshot");

    String path;
    try {
      // The canonical path is preferred; if resolving it throws IOException, the absolute path is
      // used instead.
      path = snapshotFile.getCanonicalPath();
    } catch (IOException ignored) {
      path = snapshotFile.getAbsolutePath();
    }

    String errorDescription = null;
    // In the HPROF branches where no dump is attempted, the file created above is deleted so no
    // empty snapshot is left behind.
    if (isHprof) {
      if (isHprofSupported()) {
        if (ourCanAccessMBeans) {
          try {
            OomeDumper.dumpHeap(path);
          } catch (Exception e) {
            AgentNatives.errorToLogFile("Cannot dump HPROF snapshot", e);
            errorDescription = e.getClass().getName() + ": " + e.getMessage();
          }
        } else {
          errorDescription = "cannot use the JVM's built-in dumper until the pause specified with the startup option \"delay\" ended";
          FileUtil.delete(snapshotFile);
        }
      } else {
        errorDescription = "\nHPROF heap dumper is available only in Oracle JDK and OpenJDK HotSpot." +
          "\nWith your JVM, capture memory snapshot in the profiler format instead.";
        FileUtil.delete(snapshotFile);
      }
    } else if (isJfr) {
      // JfrSupport returns null on success; any error text also removes the created file.
      errorDescription = JfrSupport.dumpJfr(Paths.get(path));
      if (errorDescription != null) {
        FileUtil.delete(snapshotFile);
      }
    } else {
      errorDescription = AgentNatives.captureSnapshotSafe(path, annotation, snapshotFormat, snapshotCause);
    }
    // Only on success is the snapshot recorded through addSnapshotInfo with its format and cause.
    if (errorDescription != null) {
      AgentNatives.message("error: cannot capture snapshot", path + ": " + errorDescription);
      String error = "Cannot capture snapshot " + path + ": " + errorDescription;
      return new String[]{error, null};
    } else {
      AgentNatives.message("Snapshot captured", path);
      AgentNatives.addSnapshotInfo(path, snapshotFormat, snapshotCause);
      return new String[]{null, path};
    }
  }


  @NotNull
  private static File getSnapshotDirectory(@Nullable String snapshotDirectoryPassedToController) {
    if (!ourAlternateSnapshotDir.isEmpty()) {
      File snapshotDir = new File(ourAlternateSnapshotDir);
      FileUtil.mkdirsSafe(snapshotDir);
      return snapshotDir;
    } else {
      return SnapshotDirectory0.getSnapshotDirectory(snapshotDirectoryPassedToController);
    }
  }


  private static boolean isHprofSupported() {
    // HPROF is attempted whenever Constants.IS_IBM is false.
    return !Constants.IS_IBM;
  }

  @JniCall
  static void captureSnapshotOnExit(int snapshotFormat) {
    try {
      captureSnapshot1(snapshotFormat, 3, ourSnapshotNameFormat + "-shutdown", "", "");
    } catch (Throwable ignore) {
    }
  }

  @JniCall
  static int getOomeDumperStatus() {
    // Reports the status as its int value for the caller.
    OomeDumperStatus status = ourCanAccessMBeans ? OomeDumper.getStatus() : OomeDumperStatus.UNKNOWN;
    return status.getValue();
  }


  // Sends each system property name and value to AgentNatives. Empty names are skipped, and so is
  // any property whose lookup throws.
  private static void initializeProperties() {
    Enumeration<?> enumeration = System.getProperties().propertyNames();

    while (enumeration.hasMoreElements()) {
      String propertyName = (String) enumeration.nextElement();
      if (Strings.isNullOrEmpty(propertyName)) {
        continue;
      }
      String value;
      try {
        value = System.getProperty(propertyName);
      } catch (Exception ignored) {
        continue;
      }

      AgentNatives.setJvmProperty(propertyName, value);
    }
  }


  /*
   * Handling app servers
   */


  private static void agentLoadingSupportOnAttach() {
    // Each server is handled in its own try, so a failure with one does not stop the other.
    try {
      handleJBoss();
    } catch (Throwable ignored) {
    }
    try {
      handleGlassFish();
    } catch (Throwable ignored) {
    }
  }


  // Acts only if org.jboss.modules.Module is already loaded. It reads and replaces that class's
  // static systemPackages array; a null array is left untouched.
  private static void handleJBoss() throws Throwable {
    Class<?> clazz = AgentNatives.findLoadedClass("org.jboss.modules.Module");
    if (clazz == null) {
      return;
    }

    JniField<?> field = new JniField<>(clazz, "systemPackages");

    String[] packages = (String[]) field.get(null);
    if (packages == null) {
      return;
    }

    // Prepending "com.alvero" to JBoss Modules' system packages lets modules see the agent
    // classes; the array is replaced, not modified in place.
    String[] packagesPatched = insertFirstElement(packages, "com.alvero");
    field.set(null, packagesPatched);
  }


  // Walks from the static m_extensionManager to its m_sourceToExtensions map and finds the first
  // key whose class is org.apache.felix.framework.Felix. It patches that instance's boot packages
  // and their wildcard flags, then stops.
  private static void handleGlassFish() throws Exception {
    Class<?> clazz = AgentNatives.findLoadedClass("org.apache.felix.framework.ExtensionManager");
    if (clazz == null) {
      return;
    }

    Object extensionManager = new JniField<>(clazz, "m_extensionManager").get(null);
    if (extensionManager == null) {
      return;
    }

    JniField<Object> field = new JniField<>(extensionManager.getClass(), "m_sourceToExtensions");

    HashMap<?, ?> extensionMap = (HashMap<?, ?>) field.get(extensionManager);
    if (extensionMap == null) {
      return;
    }

    for (Object felix : extensionMap.keySet()) {
      Class<?> felixClass = felix.getClass();
      String className = felixClass.getName();

      if (!className.equals("org.apache.felix.framework.Felix")) {
        continue;
      }

      JniField<Object> m_bootPkgs = new JniField<>(felixClass, "m_bootPkgs");
      String[] packages = (String[]) m_bootPkgs.get(felix);
      // A null array returns from the whole method, not just this iteration, so later map keys are
      // never examined.
      if (packages == null) {
        return;
      }

      JniField<Object> m_bootPkgWildcards = new JniField<>(felixClass, "m_bootPkgWildcards");
      boolean[] wildcards = (boolean[]) m_bootPkgWildcards.get(felix);
      if (wildcards == null) {
        return;
      }

      // Both arrays get one element at the front so they stay the same length and index-aligned;
      // the true flag marks "com.alvero." as a wildcard prefix.
      m_bootPkgs.set(felix, insertFirstElement(packages, "com.alvero."));
      m_bootPkgWildcards.set(felix, insertFirstElement(wildcards, true));

      break;
    }
  }


  // Returns a new array one longer with the element in front. Example: ["a","b"] with "x" gives
  // ["x","a","b"]; the original is unchanged.
  private static String[] insertFirstElement(@NotNull String[] orig, @NotNull String toInsert) {
    String[] result = new String[orig.length + 1];
    result[0] = toInsert;
    System.arraycopy(orig, 0, result, 1, orig.length);
    return result;
  }

  // Boolean twin of the String version, used to keep the wildcard flags aligned with the package
  // array.
  private static boolean[] insertFirstElement(@NotNull boolean[] orig, boolean toInsert) {
    boolean[] result = new boolean[orig.length + 1];
    result[0] = toInsert;
    System.arraycopy(orig, 0, result, 1, orig.length);
    return result;
  }


  /*
   * Internal classes
   */


  private static final class MyProcessOutputReader extends Thread {
    /**
     * Wraps the child's stream using the platform default charset.
     */
    @NotNull
    private final BufferedReader myReader;


    public MyProcessOutputReader(@NotNull InputStream stream, @NotNull String threadName) {
      super(threadName);
      myReader = new BufferedReader(new InputStreamReader(stream));
      // Daemon, so these readers never keep the JVM alive after the application ends.
      setDaemon(true);
    }


    @Override
    public void run() {
      // Keeps this log-forwarding thread out of asynchronous sampling.
      AgentNatives.excludeThreadFromAsyncSampling();

      try {
        String line;
        // Each line is logged with a "[UI] " prefix until end of stream. An IOException ends the
        // thread silently.
        while ((line = myReader.readLine()) != null) {
          AgentNatives.messageToLogFile("[UI] " + line);
        }
      } catch (IOException ignored) {
      }
    }
  }

  @JniCall
  static void setAddressAndLaunchUi(@NotNull String agentIpAddress, int agentPort, @NotNull String sessionSearchId, @NotNull String profilerDir, int idePort) {
    try {
      ourAgentAddress = InetSocketAddress.createUnresolved(agentIpAddress, agentPort);
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Failed to set agent address", e);
    }

    if (profilerDir.isEmpty()) {
      AgentNatives.messageToLogFile("*** HINT ***: To get profiling results, connect to the application from the profiler UI");
    } else {
      launchUi(sessionSearchId, profilerDir, idePort);
    }
  }

  @JniCall
  static void excludeByAdaptiveTracing(int methodIndex) {
    AdaptiveTracing.excludeByAdaptiveTracing(methodIndex);
  }

  @JniCall
  static void setupAdaptiveTracing() {
    AdaptiveTracing.setupTracing();
  }

  @JniCall
  @NotNull
  static String getTriggers() {
    // Goes through the synchronized getListeners, so it serializes a complete list.
    return Serialization.serializeListeners(getListeners());
  }

  @JniCall
  static long getHeapMemoryUsage() {
    Runtime runtime = Runtime.getRuntime();
    // Used heap is total minus free. Example: 256 MB total and 100 MB free gives 156 MB.
    return runtime.totalMemory() - runtime.freeMemory();
  }

  // Returns at once when the MXBean finds no deadlock (null or empty). Otherwise it fetches thread
  // info with stack depth 0. For each thread it reports the lock owner, the lock class and its
  // identity hash (or null and 0 without a lock), and the sum of blocked and waited counts.
  @JniCall
  static void findDeadlockedThreads() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    long[] ids = bean.findDeadlockedThreads();
    if (ids == null || ids.length == 0) {
      return;
    }
    ThreadInfo[] infos = bean.getThreadInfo(ids, 0);
    for (ThreadInfo info : infos) {
      LockInfo lockInfo = info.getLockInfo();
      AgentNatives.onDeadlockedThread(
        info.getThreadId(),
        info.getLockOwnerId(),
        lockInfo != null ? lockInfo.getClassName() : null,
        lockInfo != null ? lockInfo.getIdentityHashCode() : 0,
        info.getBlockedCount() + info.getWaitedCount());
    }
  }
}
