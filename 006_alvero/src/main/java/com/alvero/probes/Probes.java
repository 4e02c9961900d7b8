/*
 * Public entry point in which each method forwards unchanged to ProbesImpl. Failures to register
 * or to set modes therefore surface as the RuntimeException thrown there, while unregistering
 * reports nothing.
 */
package com.alvero.probes;

public final class Probes {
  public static void registerProbes(final Class<?>... newProbes) {
    ProbesImpl.registerProbes(newProbes);
  }

  public static void registerProbes(final String... probeNames) {
    ProbesImpl.registerProbes(probeNames);
  }

  public static void unregisterProbes(final String... probeNames) {
    ProbesImpl.unregisterProbes(probeNames);
  }

  public static void unregisterProbes(final Class<?>... removeProbes) {
    ProbesImpl.unregisterProbes(removeProbes);
  }

  public static void setProbeActivityModes(final String[] names, final int[] states) {
    ProbesImpl.setProbeActivityModes(names, states);
  }
}
