/*
 * Builds the -agentpath JVM option that loads the profiling agent library into a launched
 * application. The static build entry point validates its arguments, looks up the agent library
 * path and profiler directory from JavaRuntime, picks an IDE port, and wraps them in a short-lived
 * instance. toAgentPath then produces "-agentpath:<library>=<options>", escaping spaces in the
 * library path when asked, and buildOptions assembles the option list from ProfilerOptions.
 * buildForSession is the same call with no IDE project name.
 */
package com.alvero.launcher;

import com.alvero.Platform;
import com.alvero.jvm.JvmBitness;
import com.alvero.profiling.ProfilingMode;
import com.alvero.text.ArgEncoder;
import com.alvero.runtime.JavaRuntime;
import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;

public final class AgentArgs {
  /**
   * QUOTE_SPACES_ON_UNIX escapes spaces in the library path with a backslash, but only when not
   * running on Windows; QUOTE_NOTHING leaves the path untouched.
   */
  public static enum QuoteMode {
    QUOTE_SPACES_ON_UNIX,
    QUOTE_NOTHING;

    /**
     * Returns a cloned array, so callers may modify it freely.
     */
    public static QuoteMode[] valuesCopy() { return (QuoteMode[])values().clone(); }
  }
  
  private final ProfilerOptions p;
  private final String ideProjectName;
  private final String sessionName;
  /**
   * May be null; buildOptions then leaves out profiler_dir and ideport.
   */
  private final String profilerDir;
  private final String agentLibPath;
  private final int idePort;

  /**
   * profilerDir is the only reference argument not checked for null, because buildOptions handles
   * its absence.
   */
  private AgentArgs(ProfilerOptions settings, String ideProjectName, String sessionName, String profilerDir, String agentLibPath, int idePort)
  {
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (ideProjectName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    if (sessionName == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    
    if (agentLibPath == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    p = settings;
    this.ideProjectName = ideProjectName;
    this.sessionName = sessionName;
    this.profilerDir = profilerDir;
    this.agentLibPath = agentLibPath;
    this.idePort = idePort;
  }
  
  private String toAgentPath(QuoteMode quoteMode)
  {
    if (quoteMode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    String agentPath = agentLibPath;
    // Example: "/opt/my tools/lib.so" becomes "/opt/my\ tools/lib.so" on Linux, while on Windows
    // the path stays as given.
    if ((quoteMode == QuoteMode.QUOTE_SPACES_ON_UNIX) && (!Platform.IS_WINDOWS))
      agentPath = StringUtils.replace(agentPath, " ", "\\ ");
    return "-agentpath:" + agentPath + "=" + buildOptions();
  }
  
  private String buildOptions() {
    StringBuilder opts = new StringBuilder(128);
    long flags = p.profilingFlags;
    // Only the first matching mode is emitted, so tracing wins over sampling and sampling wins
    // over call counting; when no mode matches, no mode token is written.
    if (ProfilingMode.isTracing(flags)) {
      StringUtils.appendArg(opts, "tracing");
    }
    else if (ProfilingMode.isSampling(flags)) {
      StringUtils.appendArg(opts, "sampling");
    }
    else if (ProfilingMode.isCallCounting(flags)) {
      StringUtils.appendArg(opts, "call_counting");
    }
    
    // An empty project name, as passed by buildForSession, omits the _ide_project_name entry
    // entirely; the session name, in contrast, is always written.
    if (!ideProjectName.isEmpty()) {
      StringUtils.appendArg(opts, "_ide_project_name=" + ArgEncoder.encode(ideProjectName));
    }
    StringUtils.appendArg(opts, "sessionname=" + ArgEncoder.encode(sessionName));
    

    // The IDE port is only sent together with the profiler directory, and both need autoLaunch
    // enabled.
    if ((p.autoLaunch) && (profilerDir != null)) {
      StringUtils.appendArg(opts, "profiler_dir=" + ArgEncoder.encode(profilerDir));
      StringUtils.appendArg(opts, "ideport=" + idePort);
    }
    
    // Extra options are appended as typed, without ArgEncoder, so they can carry several raw agent
    // options.
    if (!p.getExtraOptions().isEmpty()) {
      StringUtils.appendArg(opts, p.getExtraOptions());
    }
    
    return opts.toString();
  }
  
  public static String build(ProfilerOptions settings, String ideProjectName, String sessionName, QuoteMode quoteMode)
  {
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (ideProjectName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    if (sessionName == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    
    if (quoteMode == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    
    JavaRuntime rt = JavaRuntime.getInstance();
    if (rt == null) { Assertions.fail();
    }
    
    // The 64-bit library is requested only when bitness is exactly _64, so both UNKNOWN and _32
    // select the 32-bit library. A fresh port is looked up on every call.
    AgentArgs buildSettings = new AgentArgs(settings, ideProjectName, sessionName, rt.profilerDir, rt.getAgentLibPath(settings.bitness == JvmBitness._64), PortFinder.findPort());
    
    String result = buildSettings.toAgentPath(quoteMode);
    if (result == null) { throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
  
  public static String buildForSession(ProfilerOptions settings, String sessionName, QuoteMode quoteMode) { if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (sessionName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    if (quoteMode == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    
    // Passing "" for the project name makes buildOptions skip the _ide_project_name entry.
    return build(settings, "", sessionName, quoteMode);
  }
}
