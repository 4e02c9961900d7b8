/*
 * Reads the Java major version from java -version output and classifies the JVM.
 * retrieveJavaVersion finds the quoted version after a known prefix, and getJavaVersion reads the
 * legacy "1.x" form as x.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public final class JavaVersion {
  public static int getJavaVersion(@NotNull String versionStr) {
    int version;
    if (versionStr.startsWith("1.")) {
      // "1.8.0_202" has "1." dropped and yields 8, while "11.0.16" is read as it stands and yields
      // 11. Parsing falls back to 0, and the result is never below 0.
      version = Strings.parseIntPrefix(versionStr.substring(2), 0);
    } else {
      version = Strings.parseIntPrefix(versionStr, 0);
    }
    return Math.max(version, 0);
  }

  // check that agent can be dynamically loaded into the java
  public static boolean isNonAttachableIbmJava(@NotNull String javaVersionOutput) {
    // True only for IBM J9 output that does not also mention OpenJ9.
    return javaVersionOutput.contains("IBM J9 VM") && !isOpenJ9(javaVersionOutput);
  }

  public static boolean isOpenJ9(@NotNull String javaVersionOutput) {
    return javaVersionOutput.contains("OpenJ9");
  }

  public static boolean isJava11orNewer(@NotNull String javaVersionOutput) {
    return retrieveJavaVersion(javaVersionOutput) >= 11;
  }

  public static boolean isUnsupportedJavaVersion(
      @NotNull String javaVersionOutput, @Nullable IntRef opVersion) {
    int version = retrieveJavaVersion(javaVersionOutput);
    if (opVersion != null) {
      opVersion.set(version);
    }
    boolean isAttachToNewerJavaAllowed =
        Properties.getBooleanProperty("yjp.allow-attach-to-newer-java", false);
    // A version of 0, meaning none was found, is below 8 and so counts as unsupported. Versions
    // above 26 pass only when the property allows them.
    return version < 8 || (version > 26 && !isAttachToNewerJavaAllowed);
  }

  public static int retrieveJavaVersion(@NotNull String javaVersionOutput) {
    // For 'openjdk version "11.0.16"' the text after the prefix starts with 11.0.16 and gives 11.
    // Without either prefix the result is 0, so isJava11orNewer is false.
    for (String prefix : new String[] {"openjdk version \"", "java version \""}) {
      int idx = javaVersionOutput.indexOf(prefix);
      if (idx >= 0) {
        return getJavaVersion(javaVersionOutput.substring(idx + prefix.length()));
      }
    }
    return 0;
  }
}
