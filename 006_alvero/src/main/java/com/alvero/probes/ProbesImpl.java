/*
 * Registers probe classes with the native agent, either by their class-file bytes or by name, and
 * unregisters probes or sets their activity modes by name. A native call that returns a non-null
 * string is treated as an error and rethrown as RuntimeException. Unregistering returns no status.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;

public final class ProbesImpl {
  public static void registerProbes(final Class<?> ... probes) {
    final String errorMessage = AgentNatives.registerProbesByBytecode(getBytecode(probes), false, false);
    if (errorMessage != null) {
      throw new RuntimeException(errorMessage);
    }
  }

  public static void registerProbes(final String ... probeNames) {
    final String errorMessage = AgentNatives.registerProbesByName(probeNames);
    if (errorMessage != null) {
      throw new RuntimeException(errorMessage);
    }
  }

  public static void unregisterProbes(final String... probeNames) {
    AgentNatives.unregisterProbes(probeNames);
  }

  public static void unregisterProbes(final Class<?>... removeProbes) {
    // Classes are reduced to getName() strings so that both unregister overloads reach the same
    // native call.
    final String[] removeProbeNames = new String[removeProbes.length];
    for (int i = 0; i < removeProbes.length; i++) {
      removeProbeNames[i] = removeProbes[i].getName();
    }
    unregisterProbes(removeProbeNames);
  }

  public static void setProbeActivityModes(final String[] names, final int[] states) {
    final String errorMessage = AgentNatives.setProbeActivityModes(names, states);
    if (errorMessage != null) {
      throw new RuntimeException(errorMessage);
    }
  }

  @NotNull
  private static byte[][] getBytecode(@NotNull final Class<?>[] probes) {
    final ArrayList<byte[]> result = new ArrayList<byte[]>();
    for (final Class<?> probe : probes) {
      // Each probe contributes its own bytes and then its declared nested classes, depth first;
      // for example, probes A (with nested A.B) and C give [A, A.B, null, C, null].
      addBytecode(result, new Class<?>[]{probe});
      // null separates the bytecode of one probe and its nested classes from the next probe
      result.add(null);
    }
    return result.toArray(new byte[0][]);
  }

  private static void addBytecode(@NotNull final ArrayList<byte[]> result, @NotNull final Class<?>[] probes) {
    for (Class<?> probe : probes) {
      result.add(getClassBytes(probe));
      addBytecode(result, probe.getDeclaredClasses());
    }
  }

  @NotNull
  private static byte[] getClassBytes(@NotNull final Class<?> probe) {
    try {
      //noinspection StringBufferReplaceableByString
      final StringBuilder path = new StringBuilder();
      // The leading slash makes the resource lookup absolute, so com.x.Foo resolves to
      // /com/x/Foo.class rather than to a path relative to the class's package.
      path.append('/');
      path.append(probe.getName().replace('.', '/'));
      path.append(".class");

      try (final InputStream stream = probe.getResourceAsStream(path.toString())) {
        return FileUtil.read(stream);
      }
    } catch (Exception e) {
      // Any failure while building the path or reading the stream is wrapped unchecked, so
      // registration stops before the native call.
      throw new RuntimeException(e);
    }
  }
}
