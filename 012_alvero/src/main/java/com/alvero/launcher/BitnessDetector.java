/*
 * Decides whether the profiled JVM is 32-bit or 64-bit when the platform allows the choice and the
 * user has not made one. It runs "<javaHome>/bin/java -version", passes the output to
 * Utils.isSixtyFourBit, and writes the result back into ProfilerOptions.bitness. Results are
 * cached per executable path in a static map for the life of the class, so each java executable is
 * launched at most once.
 */
package com.alvero.launcher;

import com.alvero.Platform;
import com.alvero.jvm.JavaProcess;
import com.alvero.jvm.JvmBitness;
import com.alvero.runtime.JavaRuntime;
import com.alvero.util.Utils;

import java.util.HashMap;

public class BitnessDetector
{
  /**
   * Keys are java executable paths and values are JvmBitness results, including UNKNOWN for probes
   * that failed.
   */
  private static final HashMap bitnessCache = new HashMap();
  
  public static void detectBitness(ProfilerOptions settings, String javaHome)
  {
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    // The checks run in order, and each early return leaves settings.bitness unchanged. An
    // explicit user choice (anything other than UNKNOWN) is never overwritten.
    if (!JavaRuntime.supportsBitnessSelection()) {
      Logger.log("bitness: no choice should be made on this platform");
      return;
    }
    if (settings.bitness != JvmBitness.UNKNOWN) {
      Logger.log("bitness: user choice: " + settings.bitness);
      return;
    }
    
    if (javaHome == null) {
      Logger.log("bitness detector: cannot detect: javaHome is null");
      return;
    }
    Logger.log("bitness detector: javaHome = " + javaHome);
    
    if (Platform.IS_UNSUPPORTED) {
      Logger.log("bitness detector: cannot detect on this platform");
      return;
    }
    
    settings.bitness = probeBitness(javaHome);
  }
  
  private static JvmBitness probeBitness(String javaHome) { if (javaHome == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    // Example: javaHome "C:\jdk" gives "C:\jdk\bin\java.exe" on Windows, while "/usr/jdk" gives
    // "/usr/jdk/bin/java" elsewhere.
    String javaExe = javaHome + (Platform.IS_WINDOWS ? "\\bin\\java.exe" : "/bin/java");
    
    JvmBitness jvmBitness = (JvmBitness)bitnessCache.get(javaExe);
    JvmBitness bitness; if (jvmBitness != null)
      bitness = jvmBitness;
    else {
      // Stays UNKNOWN when starting or reading the process throws.
      JvmBitness result = JvmBitness.UNKNOWN;
      try {
        String stdOut = new JavaProcess(javaExe, "-version").start().readOutput();
        Logger.log(javaExe + " -version:\n" + stdOut);
        
        result = Utils.isSixtyFourBit(stdOut) ? JvmBitness._64 : JvmBitness._32;
      } catch (Exception e) {
        Logger.logException(e);
      }
      Logger.log("bitness detector: result = " + result);
      
      // Failed probes are cached as UNKNOWN too, so a broken java path is not launched again.
      bitnessCache.put(javaExe, result);
      bitness = result;
    }
    
    if (bitness == null) { throw new IllegalStateException("Method must not return null");
    }
    return bitness;
  }
}
