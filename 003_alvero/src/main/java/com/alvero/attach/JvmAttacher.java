/*
 * Attaches an agent to a running JVM, given its pid, by starting a separate Java process that runs
 * the Attach class with the pid, the agent path and the options. The static attach entry first
 * runs the target's own launcher (java -version, --list-modules) to set the OpenJ9, Zulu and
 * attach-module flags. It then calls attachInMode for each supported platform whose bitness
 * matches the target. attachInMode builds the classpath and command, starts the child, and polls
 * for an agent marker of the pid while watching both the target and the child. Results are integer
 * codes, with 0 meaning success.
 */
package com.alvero.attach;

import com.alvero.Attach;
import com.alvero.Natives;
import com.alvero.ProfilerConfig;
import com.alvero.attachment.AttachResultImpl;
import com.alvero.files.AgentAttachResult;
import com.alvero.files.ArrayUtils;
import com.alvero.files.Architecture;
import com.alvero.files.FileUtils;
import com.alvero.files.FlagReader;
import com.alvero.files.JvmInfo;
import com.alvero.files.NumberParser;
import com.alvero.files.ProcessRunner;
import com.alvero.files.StringUtils;
import com.alvero.util.UnexpectedValueException;
import com.alvero.util.Utils;
import com.alvero.files.ObjectRef;
import com.alvero.logging.Logger;
import com.alvero.platform2.AgentLocator;
import com.alvero.platform2.AgentPlatform;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JvmAttacher {

  private final int pid;
  @Nullable private final String agentOptions;
  @Nullable private final String customJava32Path;
  @Nullable private final String customJava64Path;
  private final boolean withJavaW;
  @Nullable private final String processJavaPath;

  /**
   * Set only by attach, before any attachInMode call; together with attachModulePresent they
   * decide which attach jars go on the child classpath.
   */
  private boolean isOpenJ9;
  private boolean isZulu;
  private boolean attachModulePresent;

  private JvmAttacher(
      int pid,
      @Nullable String agentOptions,
      @Nullable String customJava32Path,
      @Nullable String customJava64Path,
      boolean withJavaW) {
    this.pid = pid;
    this.agentOptions = agentOptions;
    this.withJavaW = withJavaW;
    this.customJava32Path = customJava32Path;
    this.customJava64Path = customJava64Path;
    // Looked up once here, so version probing and every attachInMode call share the same launcher
    // path.
    this.processJavaPath = resolveProcessJavaPath();
    log("agentStartupOptions: " + agentOptions);
    log("customJava32: " + customJava32Path);
    log("customJava64: " + customJava64Path);
    log("withJavaW: " + withJavaW);
  }

  /**
   * Early exits: a version string recognised as IBM J9 gives code 38, an unsupported version gives
   * 39, and a pid that is no longer live gives 36; none of these tries any platform. Failed
   * platforms leave their exit codes in error32 or error64. If no platform was tried at all, the
   * result is code 41.
   */
  public static @NotNull AttachResultImpl attach(
      int pid,
      @Nullable String agentStartupOptions,
      @Nullable String customJava32,
      @Nullable String customJava64,
      boolean withJavaW) {
    JvmAttacher attacher =
        new JvmAttacher(pid, agentStartupOptions, customJava32, customJava64, withJavaW);
    // The architecture starts as UNKNOWN and is narrowed in turn from the release file, from the
    // version output and from the native query for the pid.
    Architecture processArch = Architecture.UNKNOWN;
    if (attacher.processJavaPath != null) {
      processArch = Architecture.fromJavaHomePath(attacher.processJavaPath);
      attacher.log("Process CPU architecture from release file: " + processArch);
      String javaVersion = queryJavaVersion(attacher.processJavaPath);
      attacher.log("Java version: " + javaVersion);
      if (javaVersion != null) {
        if (NumberParser.isIbmJ9(javaVersion)) {
          return new AttachResultImpl(38);
        }
        if (NumberParser.isUnsupportedJava(javaVersion, null)) {
          return new AttachResultImpl(39);
        }
        if (NumberParser.isOpenJ9(javaVersion)) {
          attacher.isOpenJ9 = true;
        }
        if (javaVersion.contains("Zulu")) {
          attacher.isZulu = true;
        }
        // The module list is requested only on Java 11 or later; finding jdk.attach keeps
        // tools.jar and the attach jars off the child classpath.
        if (NumberParser.isJava11OrLater(javaVersion)) {
          String javaModules = listJavaModules(attacher.processJavaPath);
          attacher.log("Java module list:\n" + javaModules);
          final boolean present = javaModules != null && javaModules.contains("jdk.attach");
          attacher.log("Attach module present: " + present);
          if (present) {
            attacher.attachModulePresent = true;
          }
        }
        // Gives resolve the version output as a further source for the architecture; the lambda
        // can use javaVersion because it is effectively final.
        processArch = processArch.resolve(() -> Architecture.fromJavaVersionOutput(javaVersion));
      }
    }
    if (!Natives.isLivePid(pid)) {
      return new AttachResultImpl(36);
    }
    processArch = processArch.resolve(() -> Natives.getProcessCpuArchitecture(pid));
    attacher.log("Process CPU architecture: " + processArch);
    AttachResultImpl failedResult = new AttachResultImpl();
    // Only platforms with the same bitness as the target are tried, or every platform when the
    // target's architecture is unknown. For example, a 64-bit target with x86_32 and x86_64
    // platforms tries only x86_64. The first exit code of 0 ends the search.
    for (Architecture currentArch : AgentLocator.getSupportedPlatforms()) {
      if (processArch == Architecture.UNKNOWN
          || processArch.isKnown64Bit() == currentArch.isKnown64Bit()) {
        int attachExitCode = attacher.attachInMode(currentArch);
        if (attachExitCode == 0) {
          return new AttachResultImpl();
        } else {
          attacher.log(
              "attach failed: arch=" + currentArch.getName() + ", exitCode=" + attachExitCode);
          // A later failure of the same bitness overwrites the earlier code.
          if (currentArch.isKnown32Bit()) failedResult.error32 = attachExitCode;
          else if (currentArch.isKnown64Bit()) failedResult.error64 = attachExitCode;
        }
      }
    }
    if (failedResult.hasError()) return failedResult;
    return new AttachResultImpl(41);
  }

  /**
   * Calls Process.pid() through reflection where the runtime has it. Otherwise it reads the
   * private handle field on Windows and maps it to a pid natively, or reads the private pid field
   * elsewhere. A zero handle gives 0, and a failing fallback is rethrown wrapped in
   * RuntimeException.
   */
  public static int getPid(@NotNull Process javaProcess) {
    try {
      Method m = Process.class.getMethod("pid");
      m.setAccessible(true);
      return ((Long) m.invoke(javaProcess)).intValue();
    } catch (Throwable e) {
      // fallback for runtimes without Process.pid()
      if (ProfilerConfig.isWindows) {
        try {
          Field f = javaProcess.getClass().getDeclaredField("handle");
          f.setAccessible(true);
          long handle = f.getLong(javaProcess);
          if (handle == 0) return 0;
          return Natives.getProcessID(handle);
        } catch (Throwable e2) {
          throw new RuntimeException(e2);
        }
      } else {
        try {
          Field f = javaProcess.getClass().getDeclaredField("pid");
          f.setAccessible(true);
          return f.getInt(javaProcess);
        } catch (Throwable e2) {
          throw new RuntimeException(e2);
        }
      }
    }
  }

  /**
   * Returns 0 on success, 37 when no Java executable is found, 36 when the target dies during
   * polling, 35 when polling saw neither a marker nor the target's death, and otherwise the
   * child's exit code. The target's own launcher is preferred; only when it is unknown does the
   * requested bitness choose a custom Java or this process's own Java.
   */
  public int attachInMode(@NotNull Architecture arch) {
    AgentPlatform platform = AgentLocator.platformFor(arch);
    log("Attaching in " + arch.getName() + " mode");
    log("Attaching platform: " + platform.getPlatformDir());
    String javaPath = processJavaPath != null ? processJavaPath : findJavaExecutable(arch.isKnown64Bit());
    if (javaPath == null) {
      log("Cannot attach: Java executable not found");
      return 37;
    }
    StringBuilder sbClasspath = new StringBuilder();
    // In dev mode the production class path entries are joined with the path separator; otherwise
    // the agent jar alone is used.
    if (JvmInfo.isDevMode()) {
      for (String path : JvmInfo.getProductionClassPaths()) {
        StringUtils.appendWithSeparator(sbClasspath, path, File.pathSeparator);
      }
    } else {
      sbClasspath.append(AgentLocator.getJarLocation().getAbsolutePath());
    }
    // Without jdk.attach the child needs attach classes from elsewhere: tools.jar from the
    // target's JDK home when it exists, or else the OS-specific attach jars. For /opt/jdk/bin/java
    // the file looked for is /opt/jdk/lib/tools.jar.
    if (!attachModulePresent) {
      log("Searching for tools.jar relative to the process Java: " + processJavaPath);
      final String toolsJar = processJavaPath != null ? findToolsJar(processJavaPath) : null;
      log("Found tools.jar: " + toolsJar);
      if (toolsJar != null) {
        sbClasspath.append(File.pathSeparator).append(toolsJar);
      } else {
        for (String attachJarName : attachJarNames(isOpenJ9, isZulu)) {
          sbClasspath.append(File.pathSeparator).append(findAgentJar(attachJarName));
        }
      }
    }
    final File attachLib = findAttachLibrary(platform);
    // The library path property points at the directory holding the attach library, and it stays
    // null when that library is not found.
    final String libPathArg =
        attachLib == null
            ? null
            : "-D" + FlagReader.libraryPath.getKey() + "=" + attachLib.getParentFile().getAbsolutePath();
    // libPathArg and agentOptions may be null, and they pass through ArrayUtils.removeNulls along
    // with the other parts.
    final String[] attachCmd =
        ArrayUtils.removeNulls(
            new String[] {
              javaPath,
              "-Dfile.encoding=UTF-8",
              AgentLocator.toSystemPropertyArg("yjp.attach.use.SimpleLogger"),
              "-cp",
              sbClasspath.toString(),
              libPathArg,
              Attach.class.getName(),
              Integer.toString(pid),
              AgentLocator.resolveAgentPath(platform),
              agentOptions
            });
    log("Attach command:\n" + formatCommand(attachCmd));
    // startWithListener fills the holder with the started Process, whose pid is needed later if
    // the child has to be killed.
    ObjectRef<Process> attacherProcessHolder = new ObjectRef<>();
    Future<ProcessRunner.ProcessResult> attachFuture =
        new ProcessRunner(attachCmd).setCollectOutput(true).startWithListener(attacherProcessHolder);
    Process attacherProcess = attacherProcessHolder.getValue();
    // poll for the agent marker of the target process
    int command = 35;
    int attempt = 0;
    // Each round sleeps 500 ms and then checks, in this order, that the target is alive, whether a
    // marker for the pid exists, whether the child has ended, and the attempt limit. attempt
    // reaches 30 on the 31st round, so the loop gives up after about 15.5 seconds.
    while (true) {
      Utils.sleepQuietly(500);
      if (!Natives.isLivePid(pid)) {
        command = 36;
        log("Target process terminated");
        break;
      }
      List<AgentAttachResult> agentRetryList = AgentAttachResult.listAll();
      // A null list (the markers could not be read) skips only the marker check.
      if (agentRetryList != null) {
        for (AgentAttachResult agentPort : agentRetryList) {
          if (agentPort.getPid() == pid) {
            log("Attached (detected with marker)");
            command = 0;
            // Once the marker is seen, the loop waits one more second before leaving.
            Utils.sleepQuietly(1000);
            break;
          }
        }
        if (command == 0) break;
      }
      // Once the child has ended, polling stops and the child's exit code becomes the result
      // below.
      if (attachFuture.isDone()) {
        command = 35;
        log("Attacher process is done, nothing left to wait for - break");
        break;
      }
      int ATTACH_ATTEMPT_LIMIT = 30; // 15 seconds
      if (attempt == ATTACH_ATTEMPT_LIMIT) {
        command = 35;
        log("Attacher process is still running, but the attempt limit exceeded - break");
        break;
      }
      attempt++;
    }
    // if the process is still running, kill it
    if (!attachFuture.isDone()) {
      final int attacherPid = getPid(attacherProcess);
      log(
          "Attacher process "
              + attacherPid
              + " is still running, we'll try to kill it in order to access its output...");
      ProcessRunner.ProcessResult result = ProcessRunner.kill(attacherPid);
      if (result.exitCode != 0)
        log("warning: failed to kill the attacher process " + attacherPid + ":\n" + result.describe());
    }
    // Checked again because the kill may have let the future complete.
    if (attachFuture.isDone()) {
      ProcessRunner.ProcessResult attachResult;
      try {
        attachResult = attachFuture.get();
      } catch (Throwable ex) {
        throw new RuntimeException(ex);
      }
      log("Attacher process output:\n" + attachResult.describe());
      // Codes 0 and 36 from the loop take precedence over the child's exit code; 35 defers to it.
      if (command != 35) {
        log("Returning attach result obtained in the loop: " + command);
        return command;
      }
      log("Returning the attacher process exit code as the attach result: " + attachResult.exitCode);
      return attachResult.exitCode;
    }
    log(
        "The attacher process still has not finished, therefore its output and exit code are unavailable. "
            + "Returning attach result obtained in the loop: "
            + command);
    return command;
  }

  /**
   * Goes up two levels from the launcher path, first to bin and then to the JDK home, and returns
   * the absolute path of lib/tools.jar when each step exists; otherwise it returns null.
   */
  private static @Nullable String findToolsJar(@NotNull String pathInJdkHome) {
    File javaInBinDir = new File(pathInJdkHome).getParentFile();
    if (javaInBinDir == null || !javaInBinDir.isDirectory()) {
      return null;
    }
    File home = javaInBinDir.getParentFile();
    if (home == null || !home.isDirectory()) {
      return null;
    }
    File f = new File(home, "lib" + File.separator + "tools.jar");
    if (!f.isFile()) {
      return null;
    }
    return f.getAbsolutePath();
  }

  /**
   * Returns the combined output of java -version, or null on a non-zero exit; the version checks
   * in attach parse this text.
   */
  private static @Nullable String queryJavaVersion(@NotNull String javaPath) {
    ProcessRunner.ProcessResult result = new ProcessRunner(javaPath, "-version").execute();
    if (result.exitCode != 0) return null;
    return result.getAllOutput();
  }

  /**
   * A non-zero exit gives null, which attach treats as the absence of jdk.attach.
   */
  private static @Nullable String listJavaModules(@NotNull String pathInJdkHome) {
    ProcessRunner.ProcessResult result = new ProcessRunner(pathInJdkHome, "--list-modules").execute();
    if (result.exitCode != 0) return null;
    return result.getAllOutput();
  }

  /**
   * A custom path for the requested bitness wins. Otherwise this process's own launcher (javaw
   * when withJavaW is set) is used, but only if this process has the same bitness and the file
   * exists. A null result makes attachInMode return 37.
   */
  private @Nullable String findJavaExecutable(boolean is64Bit) {
    if (is64Bit && customJava64Path != null) {
      return customJava64Path;
    }
    if (!is64Bit && customJava32Path != null) {
      return customJava32Path;
    }
    if (Architecture.getCurrent().isKnown64Bit() == is64Bit) {
      File f = new File(FileUtils.javaExecutablePath(withJavaW));
      if (f.isFile()) {
        return f.getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * Accepts the target's executable path only when it is absolute and its file name is java, or
   * java.exe or javaw.exe compared case-insensitively on Windows. Any other path gives null, which
   * skips version probing in attach.
   */
  private @Nullable String resolveProcessJavaPath() {
    String processExePath = Natives.getProcessPathByPid(pid);
    log("Process path: " + processExePath);
    if (!new File(processExePath).isAbsolute()) {
      log("warning: the process path is not absolute, we won't use it");
      return null;
    }
    if (ProfilerConfig.isWindows) {
      String fileName = StringUtils.substringAfterLastAny(processExePath, "/\\");
      if (fileName.equalsIgnoreCase("java.exe") || fileName.equalsIgnoreCase("javaw.exe")) {
        return processExePath;
      }
    } else {
      if (StringUtils.substringAfterLast(processExePath, '/').equals("java")) {
        return processExePath;
      }
    }
    log("warning: the process executable is not the standard Java launcher, we won't use it");
    return null;
  }

  /**
   * The directory comes from the YK_ATTACH_BIN_DIR environment variable when it is non-empty, and
   * from the platform's installation folder otherwise. The file name depends on the platform, with
   * libattach.so as the default. Returns null when that file does not exist.
   */
  public static @Nullable File findAttachLibrary(AgentPlatform platform) {
    String binDirFromEnv = System.getenv("YK_ATTACH_BIN_DIR");
    File agentLibDir;

    if (!StringUtils.isNullOrEmpty(binDirFromEnv)) {
      agentLibDir = new File(binDirFromEnv);
    } else {
      agentLibDir = AgentLocator.getInstallationFile(platform.getPlatformPath());
    }
    File libFile;
    final String libName;
    switch (platform) {
      case MAC: libName = "libattach.dylib"; break;
      case WINDOWS_X86_32:
      case WINDOWS_X86_64:
      case WINDOWS_ARM_64: libName = "attach.dll"; break;
      default: libName = "libattach.so"; break;
    }
    libFile = new File(agentLibDir, libName);
    return libFile.isFile() ? libFile : null;
  }

  /**
   * OpenJ9 gets one OS-specific jar, Zulu on macOS gets the azul jar, and any other JVM gets
   * attach.jar plus an OS-specific jar. An unknown operating system throws.
   */
  private static @NotNull String[] attachJarNames(boolean isOpenJ9, boolean isZulu) {
    if (isOpenJ9) {
      if (ProfilerConfig.isWindows) {
        return new String[] {"attach-windows-openj9.jar"};
      } else if (ProfilerConfig.isLinux) {
        return new String[] {"attach-linux-openj9.jar"};
      } else if (ProfilerConfig.isMacOs) {
        return new String[] {"attach-macos-openj9.jar"};
      } else {
        throw new RuntimeException("Unknown OS for OpenJ9: " + ProfilerConfig.osName);
      }
    }
    if (ProfilerConfig.isMacOs && isZulu) {
      return new String[] {"attach-macos-azul.jar"};
    }
    String jarForCrossCompatibility;
    if (ProfilerConfig.isWindows) {
      jarForCrossCompatibility = "attach-windows.jar";
    } else if (ProfilerConfig.isLinux) {
      jarForCrossCompatibility = "attach-linux.jar";
    } else if (ProfilerConfig.isMacOs) {
      jarForCrossCompatibility = "attach-macos.jar";
    } else {
      throw new UnexpectedValueException(ProfilerConfig.osName);
    }
    return new String[] {"attach.jar", jarForCrossCompatibility};
  }

  /**
   * Resolves the jar under YK_ATTACH_JAR_DIR when it is set and non-empty, and under the
   * installation lib folder otherwise. The file's existence is not checked, so the path goes on
   * the classpath either way.
   */
  private static @NotNull File findAgentJar(@NotNull String jarName) {
    String jarDirFromEnv = System.getenv("YK_ATTACH_JAR_DIR");
    if (!StringUtils.isNullOrEmpty(jarDirFromEnv)) {
      return new File(jarDirFromEnv, jarName);
    } else {
      File libs = AgentLocator.getInstallationFile("lib/" + jarName);
      return libs;
    }
  }

  private static String formatCommand(String[] parts) {
    return StringUtils.joinWithPrefix("  ", parts, "\n", true);
  }

  /**
   * Polls the agent markers once a second, up to maxSecondsToWait times, and returns the first one
   * with the expected pid. A zero or negative wait returns null at once, and an unreadable marker
   * list counts as no match for that round.
   */
  public static @Nullable AgentAttachResult findAttacherProcess(int maxSecondsToWait, int expectedPid) {
    for (int i = 0; i < maxSecondsToWait; ++i) {
      Utils.sleepQuietly(1000);
      List<AgentAttachResult> agentRetryList = AgentAttachResult.listAll();
      if (agentRetryList != null) {
        for (AgentAttachResult agentPort : agentRetryList) {
          if (agentPort.getPid() == expectedPid) {
            return agentPort;
          }
        }
      }
    }
    return null;
  }

  /**
   * Prefixes each message with the target pid so that lines for different targets can be told
   * apart.
   */
  private void log(@NotNull String msg) {
    Logger.info("[attach to " + pid + "]: " + msg);
  }
}
