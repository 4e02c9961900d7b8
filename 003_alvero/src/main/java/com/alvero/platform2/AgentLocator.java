/*
 * Locates the native profiler agent and the installation folders on disk. Each path is resolved
 * first from a system property when that property is non-empty; otherwise it is derived from where
 * the jar holding this class was loaded, taken two directories up. platformFor maps the current OS
 * plus a requested architecture to an AgentPlatform, whose directory and file name then complete
 * the agent path. prepareAgentCopy and installAgent copy the packaged agent into the directory
 * from getAgentDirectory, and use CRC checksums and an embedded build stamp to decide whether a
 * copy is needed. The remaining helpers build JVM command-line arguments.
 */
package com.alvero.platform2;

import com.alvero.Natives;
import com.alvero.ProfilerConfig;
import com.alvero.files.Architecture;
import com.alvero.files.Assertions;
import com.alvero.files.BuildStamp;
import com.alvero.files.CrcChecksum;
import com.alvero.files.FileUtils;
import com.alvero.files.FlagReader;
import com.alvero.files.JvmInfo;
import com.alvero.files.OsType;
import com.alvero.files.ProductInfo;
import com.alvero.files.ProfilerException;
import com.alvero.files.StringUtils;
import com.alvero.platform.LibcDetector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentLocator {

  @NotNull
  public static final String AGENT_PATH_PROPERTY = "yk.agent.path";
  @NotNull
  public static final String AGENT_DIR_PROPERTY = "yk.agent.dir";
  @NotNull
  public static final String AGENT_PLATFORMS_DIR_PROPERTY = "yk.agent.platforms.dir";
  @NotNull
  public static final String INSTALLATION_DIR_PROPERTY = "yk.installation.dir";
  @NotNull
  public static final String LIB_DIR_PROPERTY = "yk.lib.dir";

  private AgentLocator() {
  }

  /**
   * Decodes %XX escapes byte by byte and reads the result as StringUtils.UTF8_CHARSET, so multi-byte
   * sequences like "%C3%A9" come out as one char. A '%' without two chars after it throws
   * StringIndexOutOfBoundsException.
   */
  @NotNull
  private static String decodeUrlPath(@NotNull String text) {

    // Each input char yields at most one byte, since an escape turns three chars into one, so
    // text.length() bytes always suffice and pos records how many are used; the (byte) cast keeps
    // only the low 8 bits of a char.
    byte[] bytes = new byte[text.length()];
    int pos = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '%') {
        // hex-encoded sequence
        //noinspection StringBufferReplaceableByString
        c = (char) Integer.parseInt(
          new StringBuilder().append(text.charAt(++i)).append(text.charAt(++i)).toString(), 16);
      }
      bytes[pos++] = (byte) c;
    }
    return new String(bytes, 0, pos, StringUtils.UTF8_CHARSET);
  }

  @NotNull
  public static File getJarLocation() {
    // getClass() here is AgentLocator.class, so the result is the jar or classes directory that
    // this class came from.
    return getLocationOf(new AgentLocator().getClass());
  }

  /**
   * Returns for a specified class the directory or file from where it was loaded.
   * This can be either a "classes" directory of some project, or a .jar file (or some other classpath element)
   */
  @NotNull
  public static File getLocationOf(@NotNull Class<?> clazz) {
    // Absolute resource name, e.g. "/com/alvero/platform2/AgentLocator.class", stripped later
    // from the end of the URL path.
    final String rPath = '/' + clazz.getName().replace('.', '/') + ".class";
    final URL resource = clazz.getResource(rPath);
    if (resource == null) {
      Assertions.fail();
    }
    final String url = resource.getPath();
    final String path = url.substring(0, url.length() - rPath.length());
    final String processedPath;
    if ("jar".equals(resource.getProtocol())) {
      processedPath = path.substring(0, path.lastIndexOf('!'));
    } else {
      processedPath = path;
    }
    // Jar URLs keep the inner "file:" prefix, which is removed here; decoding then turns escapes
    // such as "%20" back into real characters before the File is built.
    final String normalizedUrl = decodeUrlPath(StringUtils.removePrefix(processedPath, "file:"));
    return new File(normalizedUrl).getAbsoluteFile();
  }

  @NotNull
  public static File getInstallationDir() {
    // An unset property and an empty one both fall back to the jar-relative directory.
    final String installationDir = System.getProperty(INSTALLATION_DIR_PROPERTY, "");
    if (!installationDir.isEmpty()) {
      return new File(installationDir).getAbsoluteFile();
    } else {
      // In distribution jar is located in "installation-dir/lib/", so need to go one directory up
      return getJarLocation().getParentFile().getParentFile();
    }
  }

  @NotNull
  public static String getLibPath(final String libName) {
    // Without the property the directory is "<installation>/lib", resolved through
    // getInstallationDir.
    String libDirPath = System.getProperty(LIB_DIR_PROPERTY, "");
    if (libDirPath.isEmpty()) {
      libDirPath = getInstallationPath("lib");
    }
    return new File(libDirPath, libName).getAbsolutePath();
  }

  @NotNull
  public static File getInstallationFile(String relativePath) {
    return new File(getInstallationDir(), relativePath);
  }

  @NotNull
  public static String getInstallationPath(@NotNull String relativePath) {
    return getInstallationFile(relativePath).getAbsolutePath();
  }

  /**
   * Produces jvm option for loading a java agent library.
   *
   * @param agentPath specifies the shared library file to be loaded
   * @param options   optional arguments, or null if none
   * @return a string for adding to jvm command line in list form
   */
  @NotNull
  public static String buildAgentPathArg(@NotNull String agentPath, @Nullable String options) {
    final StringBuilder sb = new StringBuilder(256);
    // e.g.
    // -agentpath:/opt/AlveRo/bin/linux-x86-64/libyjpagent.so=tracing,sampling
    sb.append("-agentpath:");
    sb.append(agentPath);
    // When options are null or empty, no '=' is added, giving just "-agentpath:<path>".
    if (options != null && !options.isEmpty()) {
      sb.append('=');
      sb.append(options);
    }
    return sb.toString();
  }

  @NotNull
  public static String resolveAgentPath(@NotNull AgentPlatform platform) {
    String agentPath = System.getProperty(AGENT_PATH_PROPERTY, "");
    if (!agentPath.isEmpty()) {
      return new File(agentPath).getAbsolutePath();
    }
    String agentDir = System.getProperty(AGENT_DIR_PROPERTY, "");
    if (!agentDir.isEmpty()) {
      // e.g. agentDir = "/opt/intellij/agent"
      // e.g. agentFileName = "libyjpagent.so"
      return new File(agentDir, platform.getFileName()).getAbsolutePath();
    }
    String platformsDir = System.getProperty(AGENT_PLATFORMS_DIR_PROPERTY, "");
    if (!platformsDir.isEmpty()) {
      // e.g. platformsDir = "/opt/AlveRo/bin"
      // e.g. platform.getPlatformDir() = "linux-x86-64"
      // e.g. agentFileName = "libyjpagent.so"
      String platformRelativePath = platform.getPlatformDir() + File.separator + platform.getFileName();
      return new File(platformsDir, platformRelativePath).getAbsolutePath();
    }
    return getInstallationPath(platform.getAgentPath());
  }

  @NotNull
  public static String resolveAgentPathFor(@NotNull Architecture arch) {
    return resolveAgentPath(platformFor(arch));
  }

  @NotNull
  public static String getDefaultAgentPath() {
    return resolveAgentPath(getCurrentPlatform());
  }

  @NotNull
  public static AgentPlatform getCurrentPlatform() {
    return platformFor(Architecture.getCurrent());
  }

  @NotNull
  public static AgentPlatform platformFor(@NotNull Architecture arch) {
    // The OS comes from the running system, but the architecture is the one passed in, so it may
    // differ from this JVM's own, e.g. a 32-bit target on 64-bit Windows. On Linux, x86-64 and
    // ARM64 pick the musl variant when LibcDetector reports musl. On Mac, x86-64 and ARM64 share
    // one platform. Every other combination throws.
    final OsType osType = OsType.getCurrent();
    AgentPlatform platform = null;
    if (osType == OsType.WINDOWS && arch == Architecture.X86_64) {
      platform = AgentPlatform.WINDOWS_X86_64;
    } else if (osType == OsType.WINDOWS && arch == Architecture.ARM_64) {
      platform = AgentPlatform.WINDOWS_ARM_64;
    } else if (osType == OsType.WINDOWS && arch == Architecture.X86_32) {
      platform = AgentPlatform.WINDOWS_X86_32;
    } else if (osType == OsType.LINUX && arch == Architecture.X86_64) {
      platform = LibcDetector.isMusl() ? AgentPlatform.LINUX_MUSL_X86_64 : AgentPlatform.LINUX_X86_64;
    } else if (osType == OsType.LINUX && arch == Architecture.X86_32) {
      platform = AgentPlatform.LINUX_X86_32;
    } else if (osType == OsType.LINUX && arch == Architecture.ARM_32) {
      platform = AgentPlatform.LINUX_ARM_32;
    } else if (osType == OsType.LINUX && arch == Architecture.ARM_64) {
      platform = LibcDetector.isMusl() ? AgentPlatform.LINUX_MUSL_ARM_64 : AgentPlatform.LINUX_ARM_64;
    } else if (osType == OsType.LINUX && arch == Architecture.PPC_64LE) {
      platform = AgentPlatform.LINUX_PPC_64_LE;
    } else if (osType == OsType.MAC && (arch == Architecture.X86_64 || arch == Architecture.ARM_64)) {
      platform = AgentPlatform.MAC;
    }
    if (platform == null) {
      throw new RuntimeException("Unsupported platform: " + ProfilerConfig.javaVendorInfo + ' ' + arch);
    }
    return platform;
  }

  /**
   * A single CRC runs over the contents of all files in order; if any file cannot be read,
   * ProfilerException is thrown with that file's path.
   */
  private static long checksum(@NotNull File... files) {
    byte[] bytes;
    CrcChecksum crc = new CrcChecksum();
    for (File f : files) {
      try {
        bytes = FileUtils.readFileBytes(f);
      } catch (IOException e) {
        throw new ProfilerException("Cannot access the agent file: " + FileUtils.canonicalPathKey(f), e);
      }
      crc.update(bytes);
    }
    return crc.getChecksum();
  }

  /**
   * Returns the agent location for the specific Architecture.
   * If a private copy of the packaged agent is needed, prepares it and returns its location instead.
   */
  @NotNull
  public static String prepareAgentCopy(@NotNull Architecture arch) {
    final AgentPlatform platform = AgentLocator.platformFor(arch);
    final String existingAgentLocation = AgentLocator.resolveAgentPathFor(arch);
    // Use agent copy when there are space characters in path or when the copy is forced by flag
    if (existingAgentLocation.contains(" ") || FlagReader.getBooleanProperty("yjp.force.agent.copy", false)) {
      final File existedAgent = new File(existingAgentLocation);
      // The directory is named after the agent's CRC as 8 lowercase hex digits, e.g. checksum
      // 0x1a2b becomes "00001a2b", so agent files with different contents land in different
      // directories.
      final String dirName = StringUtils.toLowerHexPadded(checksum(existedAgent), 8);
      final File tmpDir = Paths.get(
        getAgentDirectory(),
        ProductInfo.getInfo().getString(),
        platform.getPlatformDir(),
        dirName
      ).toFile();
      FileUtils.ensureDirectory(tmpDir);
      final File agentCopy = new File(tmpDir, existedAgent.getName());
      // An existing copy is reused as is: the directory name already encodes the checksum of the
      // source file.
      if (!agentCopy.exists()) {
        try {
          FileUtils.copyFile(existedAgent, agentCopy);
        } catch (IOException e) {
          throw new ProfilerException("Cannot copy the agent to " + FileUtils.canonicalPathKey(agentCopy), e);
        }
      }
      return agentCopy.getAbsolutePath();
    } else {
      return existingAgentLocation;
    }
  }

  public static String installAgent(@NotNull Architecture arch) {
    Assertions.fail();
    final String packaged1AgentLocation = AgentLocator.resolveAgentPathFor(arch);
    final File packagedAgent = new File(packaged1AgentLocation);
    final String agentDirPath = getAgentDirectory();
    FileUtils.ensureDirectory(new File(agentDirPath));
    // On Mac the target is "current"; on other systems it is "current/64" or "current/32", chosen
    // by arch.isKnown64Bit().
    final File installedAgentDir = new File(agentDirPath,
      ProfilerConfig.isMacOs ? "current" : "current" + File.separator + (arch.isKnown64Bit() ? "64" : "32"));
    FileUtils.ensureDirectory(installedAgentDir);
    File installedAgent = new File(installedAgentDir, packagedAgent.getName());
    boolean needToCopyAgent;
    BuildStamp agentBuildStamp = readBuildStamp(installedAgent);
    // A missing or unreadable installed file, or one without a parsable stamp, yields null and
    // always triggers a copy.
    if (agentBuildStamp == null) {
      needToCopyAgent = true;
    } else {
      // A copy is considered in dev mode, or when compareVersion of the product info against the
      // installed stamp is zero or more.
      needToCopyAgent = JvmInfo.isDevMode() || ProductInfo.getInfo().compareVersion(agentBuildStamp) >= 0;
      // In dev mode, or when the versions compare equal, the copy happens only if the CRCs differ,
      // so an identical file is not rewritten.
      if (needToCopyAgent && (JvmInfo.isDevMode() || ProductInfo.getInfo().compareVersion(agentBuildStamp) == 0)) {
        needToCopyAgent = checksum(packagedAgent) != checksum(installedAgent);
      }
    }
    if (needToCopyAgent) {
      try {
        FileUtils.copyFile(packagedAgent, installedAgent);
      } catch (IOException e) {
        throw new ProfilerException("Cannot copy the agent to " + FileUtils.canonicalPathKey(installedAgent), e);
      }
    }
    try {
      // Reads the installed file back so that an unreadable result fails here with
      // ProfilerException rather than later.
      FileUtils.readFileBytes(installedAgent);
    } catch (IOException e) {
      throw new ProfilerException("Cannot access the agent file: " + FileUtils.canonicalPathKey(installedAgent), e);
    }
    return installedAgent.getAbsolutePath();
  }

  /**
   * Uses PROGRAMDATA plus "\AlveRo" when ProfilerConfig.isWindows is true, otherwise the
   * settings folder. Either way the result must not contain a space.
   */
  private static String getAgentDirectory() {
    final String agentDirPath;
    // On Windows the base is %PROGRAMDATA%, and it is rejected when unset, empty or containing a
    // space; elsewhere the settings directory is used.
    if (ProfilerConfig.isWindows) {
      final String programData = StringUtils.nullToEmpty(System.getenv("PROGRAMDATA"));
      if (programData.isEmpty() || programData.contains(" ")) {
        throw new ProfilerException("Cannot compose agent path: the profiler installation directory has space characters in its path.\n" +
          "Re-install the profiler to a directory without space characters in its path.");
      }
      agentDirPath = programData + "\\AlveRo";
    } else {
      agentDirPath = ProfilerConfig.settingsDir.getAbsolutePath();
    }
    // This second check matters mainly for the settings directory, because the Windows branch has
    // already rejected spaces in its base.
    if (agentDirPath.contains(" ")) {
      throw new ProfilerException("Cannot compose agent path: both the profiler installation directory " +
        " and \"" + agentDirPath + "\" have space characters in their paths.\n" +
        "Re-install the profiler to a directory without space characters in its path.");
    }
    return agentDirPath;
  }

  @Nullable
  private static BuildStamp readBuildStamp(@NotNull File f) {
    final String agentContents;
    try {
      agentContents = FileUtils.readFileAsAscii(f);
    } catch (IOException e1) {
      return null;
    }
    // The stamp is the text between this marker and the next space, e.g. "full_build_stamp: abc
    // def" gives "abc"; null is returned if the file is unreadable, the marker is missing, or no
    // space follows it.
    final String prefix = "full_build_stamp: ";
    final int pos = agentContents.indexOf(prefix);
    if (pos < 0) {
      return null;
    }
    final int pos2 = agentContents.indexOf(' ', pos + prefix.length());
    if (pos2 < 0) {
      return null;
    }
    final String buildStamp = agentContents.substring(pos + prefix.length(), pos2);
    return BuildStamp.parse(buildStamp);
  }

  /**
   * Craft the command-line fragment to add or change the specified jvm property.
   *
   * @return argument of the form -D&lt;name&gt;=&lt;value&gt;, or null if the property is not set or empty
   */
  @Nullable
  public static String toSystemPropertyArg(@NotNull String propName) {
    // An unset property and an empty one both yield null, so no "-D" argument is produced.
    String propValue = System.getProperty(propName, "");
    if (propValue.isEmpty()) {
      return null;
    }
    return "-D" + propName + "=" + propValue;
  }

  @NotNull
  public static Architecture[] getSupportedPlatforms() {
    OsType osType = OsType.getCurrent();
    Architecture currentArchitecture = Architecture.getCurrent();
    // A LinkedHashSet removes duplicates while keeping insertion order. The current architecture
    // is added last, so it appears only once: e.g. 64-bit glibc Linux on x86-64 gives X86_64 then
    // X86_32, while musl gives only X86_64.
    Set<Architecture> archs = new LinkedHashSet<Architecture>();
    if (osType == OsType.LINUX && currentArchitecture.isArm()) {
      if (Natives.is64BitMachine()) {
        archs.add(Architecture.ARM_64);
      }
      if (!LibcDetector.isMusl()) {
        archs.add(Architecture.ARM_32);
      }
    }
    if (osType == OsType.LINUX && currentArchitecture.isX86()) {
      if (Natives.is64BitMachine()) {
        archs.add(Architecture.X86_64);
      }
      if (!LibcDetector.isMusl()) {
        archs.add(Architecture.X86_32);
      }
    }
    if (osType == OsType.WINDOWS) {
      if (Natives.is64BitMachine()) {
        archs.add(Architecture.X86_64);
      }
      if (Natives.isWindowsArm()) {
        archs.add(Architecture.ARM_64);
      }
      // On Windows, X86_32 is added regardless of the 64-bit and ARM checks above.
      archs.add(Architecture.X86_32);
    }
    archs.add(currentArchitecture);
    return archs.toArray(new Architecture[0]);
  }
}
