/*
 * Lists running JVMs by pid for the base class, combining three sources in order. These are an
 * implementation class loaded reflectively from the installation's attach jar, the
 * .com_ibm_tools_attach directory on Linux and macOS, and native special pids. The implementation
 * is created once in a static initializer and runs on a daemon thread pool under a timeout, so a
 * slow or failing enumeration only adds a warning. Earlier sources win on duplicate pids, and this
 * process's own pid is removed at the end.
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.ProfilerConfig;
import com.alvero.files.FileUtils;
import com.alvero.files.FlagReader;
import com.alvero.files.StringUtils;
import com.alvero.logging.Logger;
import com.alvero.platform2.AgentLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JvmEnumerator extends JvmEnumeratorBase {

  /** Time out for heavy Java process enumeration */
  public static final int enumerationTimeoutMs =
      FlagReader.getIntProperty("yk.jvm.enumeration.timeout.ms", 10_000);

  private static final String implClassName = "com.alvero.attach.JvmEnumeratorImpl";

  static final int ownPid = Natives.getPid();

  public interface JvmMapSupplier {
    @NotNull
    HashMap<Integer, ProcessInfo> enumerateJvms();
  }

  /**
   * Defines the implementation class itself, from bytes found through its parent, so that classes
   * it references resolve through this loader and then through the URLClassLoader holding the
   * attach jar. Every other class name is delegated in the normal way.
   */
  static final class ImplClassLoader extends ClassLoader {

    public ImplClassLoader() throws MalformedURLException {
      super(createParentLoader());
    }

    /**
     * An OpenJ9 VM uses the OS-specific OpenJ9 jar and any other VM uses lib/attach.jar. A missing
     * jar leaves the URL list empty, and an unknown OS under OpenJ9 throws.
     */
    private static ClassLoader createParentLoader() throws MalformedURLException {
      ArrayList<URL> list = new ArrayList<>();
      String jarWithImpl;
      if (FlagReader.vmName.getOrDefault("").contains("OpenJ9")) {
        if (ProfilerConfig.isWindows) {
          jarWithImpl = "lib/attach-windows-openj9.jar";
        } else if (ProfilerConfig.isLinux) {
          jarWithImpl = "lib/attach-linux-openj9.jar";
        } else if (ProfilerConfig.isMacOs) {
          jarWithImpl = "lib/attach-macos-openj9.jar";
        } else {
          throw new RuntimeException("OpenJ9 JVM is not supported on " + ProfilerConfig.osName);
        }
      } else {
        jarWithImpl = "lib/attach.jar";
      }
      File attachJar = AgentLocator.getInstallationFile(jarWithImpl);
      if (attachJar.isFile()) {
        list.add(attachJar.toURI().toURL());
      }
      return new URLClassLoader(list.toArray(new URL[0]), ImplClassLoader.class.getClassLoader());
    }

    @Override
    protected synchronized Class<?> loadClass(@NotNull String name, boolean resolve)
        throws ClassNotFoundException {
      try {
        // Child-first for one class only: findClass throws for any name except the implementation
        // class, and that exception falls back to parent delegation.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
          clazz = findClass(name);
        }
        if (resolve) {
          resolveClass(clazz);
        }
        return clazz;
      } catch (ClassNotFoundException e) {
        return super.loadClass(name, resolve);
      }
    }

    @Override
    protected Class<?> findClass(@NotNull String name) throws ClassNotFoundException {
      if (!name.equals(implClassName)) {
        throw new ClassNotFoundException(name);
      }
      final byte[] classBytes;
      // getResourceAsStream searches through the parent, that is the attach jar and this class's
      // own loader.
      try (InputStream in = getResourceAsStream(implClassName.replace('.', '/') + ".class")) {
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        classBytes = FileUtils.readAllBytes(in);
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
      return defineClass(name, classBytes, 0, classBytes.length);
    }
  }

  @Nullable private static JvmMapSupplier enumeratorImpl;

  static {
    // Any failure, including a missing jar or class, leaves enumeratorImpl null, and enumerate
    // then relies on the other sources alone.
    try {
      Constructor<?> constructor =
          Class.forName(implClassName, true, new ImplClassLoader()).getConstructor();
      constructor.setAccessible(true);
      enumeratorImpl = (JvmMapSupplier) constructor.newInstance();
    } catch (Throwable ignored) {
      enumeratorImpl = null;
    }
  }

  public static boolean isImplAvailable() {
    return enumeratorImpl != null;
  }

  /**
   * The daemon flag keeps an enumeration that outlives its timeout from holding the JVM open.
   */
  public static final ExecutorService enumeratorExecutor =
      Executors.newCachedThreadPool(
          task -> {
            Thread thread =
                new Thread("YJP-JvmEnumPool") {
                  @Override
                  public void run() {
                    task.run();
                  }
                };
            thread.setDaemon(true);
            return thread;
          });

  @Override
  protected @NotNull HashMap<Integer, ProcessInfo> enumerate(
      @Nullable ArrayList<String> warningsList) {
    HashMap<Integer, ProcessInfo> mapJvm = new HashMap<>();
    if (enumeratorImpl != null) {
      // After a timeout the task keeps running; only the wait is cut short.
      Future<HashMap<Integer, ProcessInfo>> future =
          enumeratorExecutor.submit(() -> enumeratorImpl.enumerateJvms());
      try {
        HashMap<Integer, ProcessInfo> jvms = future.get(enumerationTimeoutMs, TimeUnit.MILLISECONDS);
        mapJvm.putAll(jvms);
      } catch (TimeoutException e) {
        Logger.warn("JVM enumeration timeout expired: " + enumerationTimeoutMs);
        // Exposed to callers through isTimedOut.
        timedOut = true;
        if (warningsList != null) {
          warningsList.add(
              "Timeout expired while enumerating running JVMs. "
                  + "Cleanup the temporary directory if it contains too many files.");
        }
      } catch (Throwable affectedByEdu6093310) {
        Logger.error("JVM enumeration failed with exception", affectedByEdu6093310);
        if (warningsList != null) {
          warningsList.add("JVM enumeration failed with exception: " + affectedByEdu6093310);
        }
      }
    }
    // Scans .com_ibm_tools_attach under /tmp on Linux, or under the temp directory on macOS. Each
    // entry whose name parses as an integer is a pid; if no earlier source found it, it is added,
    // with its name taken from a displayName= line in attachInfo.
    if (ProfilerConfig.isLinux || ProfilerConfig.isMacOs) {
      File ibmPidsDir =
          new File(ProfilerConfig.isMacOs ? FlagReader.tempDir.value() : "/tmp", ".com_ibm_tools_attach");
      for (File file : FileUtils.listChildFiles(ibmPidsDir)) {
        Integer pid = StringUtils.parseIntOrNull(file.getName());
        if (pid != null && !mapJvm.containsKey(pid)) {
          String displayName = "";
          try {
            for (String line : FileUtils.readFileLines(new File(file, "attachInfo"))) { // displayName=...
              if (line.startsWith("displayName=")) {
                displayName = StringUtils.removePrefix(line, "displayName=");
                break;
              }
            }
          } catch (IOException e) {
            // ignore
          }
          mapJvm.put(pid, new ProcessInfo(pid, new ProcessDescriptor(pid, displayName)));
        }
      }
    }
    // Native special pids are added only when they are new and their command line is non-empty.
    int[] specialPids = Natives.getSpecialJavaPids();
    for (int pid : specialPids) {
      if (!mapJvm.containsKey(pid)) {
        ProcessInfo pi = new ProcessInfo(pid, new ProcessDescriptor(pid, ""));
        if (!pi.app.commandLine.isEmpty()) {
          mapJvm.put(pid, pi);
        }
      }
    }
    // The enumerating process removes itself from the result.
    mapJvm.remove(ownPid);
    return mapJvm;
  }
}
