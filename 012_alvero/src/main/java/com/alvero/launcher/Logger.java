/*
 * Appends timestamped lines, each tagged with the calling class, either to standard output or to a
 * log file under Platform.APP_DATA_DIR. logTagged, logError and logException all format their text
 * and pass it to log, which does the writing.
 */
package com.alvero.launcher;

import com.alvero.Platform;
import com.alvero.util.BinaryFiles;
import com.alvero.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Logger
{
  /**
   * Global switch read on every log call; false sends output to the file.
   */
  public static boolean toStdout = false;
  
  public static void logTagged(String tag, String text) { if (tag == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (text == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    log("[" + tag + "]: " + text);
  }
  
  public static void logError(String tag, Throwable t) {
    if (tag == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    logTagged(tag, Utils.stackTraceToString(t));
  }
  
  public static void log(String text) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The caller class is found inside callerClassName itself, so it is always a class other than
    // Logger.
    String dateText = new Date() + " " + callerClassName() + ": " + text + "\n";
    
    if (toStdout) {
      System.out.println(dateText);
    } else {
      File logDir = new File(Platform.APP_DATA_DIR, "log");
      // The directory is ensured on every call, so the file can be written even if the directory
      // was deleted meanwhile. Write failures are ignored, so logging never throws an IOException.
      BinaryFiles.ensureDirectory(logDir);
      try {
        BinaryFiles.appendToFile(new File(logDir, "ide-plugin.log"), dateText);
      }
      catch (IOException ignored) {}
    }
  }
  

  public static void logException(Throwable t)
  {
    if (t == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    log(Utils.stackTraceToString(t));
  }
  
  /**
   * trace[0] is this method, whose class is Logger. Walking outward, the first frame from another
   * class is the caller that invoked Logger, however many Logger methods lie in between. It
   * returns "" only when every frame belongs to Logger.
   */
  private static String callerClassName() { StackTraceElement[] trace = new Exception().getStackTrace();
    String ours = trace[0].getClassName();
    for (StackTraceElement e : trace) {
      String cn = e.getClassName();
      if (!ours.equals(cn)) {
        return cn;
      }
    }
    
    return "";
  }
}
