/*
 * Wraps a fixed array of command-line arguments and answers lookups over it, where each argument
 * is either a bare flag or a name=value pair. Every typed getter reads through the nullable
 * getParam_String, which returns the text after the first argument that starts with "name=". The
 * required getters turn a missing value into MissingParamException, and the int getters turn
 * unparsable text into IntFormatException; both are unchecked subclasses of CliException. The
 * usage text is stored separately and printed only when it is non-empty.
 */
package com.alvero.util.cli;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;
import com.alvero.util.logging.ConsoleLogHandler;
import com.alvero.util.logging.Logger;

import java.io.File;
import java.io.PrintStream;

/**
 * This class implements simple methods for working with command line args in the form "param=value" includes flags.
 */
public final class CommandLine {

  /**
   * The array passed to the constructor, held as given; lookups scan it in order, so the first
   * matching argument wins.
   */
  @NotNull
  private final String[] myArgs;

  /**
   * Starts empty so printUsage prints nothing until setUsage is called.
   */
  @NotNull
  private String myUsage = "";

  public CommandLine(@NotNull String... args) {
    myArgs = args;
  }

  public void configureConsoleLogger() {
    Logger.getLogger().addHandler(new ConsoleLogHandler());
  }

  public boolean isEmpty() {
    return myArgs.length == 0;
  }

  public int getArgCount() {
    return myArgs.length;
  }

  @NotNull
  public String getArg(int i) {
    // Throws ArrayIndexOutOfBoundsException for i outside 0 to getArgCount() - 1.
    return myArgs[i];
  }

  @NotNull
  public String getUsage() {
    return myUsage;
  }

  /**
   * @see #printUsage(PrintStream)
   */
  public void setUsage(@NotNull String usage) {
    myUsage = usage;
  }

  public void printUsage(@NotNull PrintStream out) {
    String usage = getUsage();
    if (!usage.isEmpty()) {
      out.println("Usage: " + usage);
    }
  }

  /**
   * True for a bare flag equal to paramName, or for a name=value argument whose text before the
   * first '=' equals it; for paramName "v", both "v" and "v=3" match but "verbose" does not.
   */
  public boolean contains(@NotNull String paramName) {
    for (String arg : myArgs) {
      if (arg.equals(paramName)) {
        return true;
      }

      int idx = arg.indexOf('=');
      if (idx >= 0 && arg.substring(0, idx).equals(paramName)) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public String getParam_String(@NotNull String paramName /* without '=' */, @NotNull String defaultValue) {
    // Matching on "name=" keeps "port" from matching "portal=1"; an argument "port=" yields the
    // empty string, not the default.
    String prefix = paramName + '=';

    for (String arg : myArgs) {
      if (arg.startsWith(prefix)) {
        return arg.substring(prefix.length());
      }
    }

    return defaultValue;
  }

  @Nullable
  public String getParam_String(@NotNull String paramName /* without '=' */) {
    // Same scan as the two-argument overload, but absence is reported as null so callers can tell
    // a missing value from any default.
    String prefix = paramName + '=';

    for (String arg : myArgs) {
      if (arg.startsWith(prefix)) {
        return arg.substring(prefix.length());
      }
    }

    return null;
  }

  @NotNull
  public String getRequiredParam_String(@NotNull String paramName /* without '=' */)
    throws MissingParamException
  {
    // Only a present name=value counts: a bare flag such as "out" with no '=' is still reported
    // missing.
    String val = getParam_String(paramName);
    if (val != null) {
      return val;
    }

    throw new MissingParamException("Parameter \"" + paramName + "\" must be specified.");
  }

  @Nullable
  public File getParam_File(@NotNull String paramName /* without '=' */)
    throws MissingParamException
  {
    String val = getParam_String(paramName);
    if (val != null) {
      // Path expansion is left to FileUtil.expandAsFile; an absent parameter gives null rather
      // than an exception.
      return FileUtil.expandAsFile(val);
    }

    return null;
  }

  @NotNull
  public File getRequiredParam_File(@NotNull String paramName /* without '=' */)
    throws MissingParamException
  {
    String val = getRequiredParam_String(paramName);
    return FileUtil.expandAsFile(val);
  }

  public int getParam_int(@NotNull String paramName /* without '=' */,
                          int defaultValue)
    throws IntFormatException
  {
    // For "n=42" this returns 42; for "n=abc" the exception is thrown when Strings.parseInt
    // returns null; the default is used only when the parameter is absent.
    String val = getParam_String(paramName);
    if (val != null) {
      Integer intVal = Strings.parseInt(val);
      if (intVal != null) {
        return intVal;
      } else {
        throw new IntFormatException("Parameter \"" + paramName + "\" must be integer number.");
      }
    }

    return defaultValue;
  }

  public int getParam_int(@NotNull String paramName /* without '=' */) throws IntFormatException {
    // A missing parameter reads as 0, indistinguishable from an explicit "name=0".
    return getParam_int(paramName, 0);
  }

  public int getRequiredParam_Int(@NotNull String paramName /* without '=' */)
    throws MissingParamException, IntFormatException
  {
    // The result is discarded; the call only throws MissingParamException first, so absence is
    // never silently read as 0.
    getRequiredParam_String(paramName);
    return getParam_int(paramName);
  }

  /**
   * Unchecked base type, so callers can catch every argument error with one handler or let it
   * propagate without throws clauses.
   */
  public static class CliException extends RuntimeException {

    public CliException(@NotNull String message) {
      super(message);
    }
  }

  public static class MissingParamException extends CliException {

    public MissingParamException(@NotNull String message) {
      super(message);
    }
  }

  public static class IntFormatException extends CliException {

    public IntFormatException(@NotNull String message) {
      super(message);
    }
  }
}
