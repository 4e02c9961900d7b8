/*
 * Identifies the garbage collector in use from a list of memory pool or collector names. Each
 * constant carries a display name and overrides matchesPoolNames with its own test. The pair-based
 * tests need both names of a pair to be present, while G1, ZGC and Shenandoah need just one name
 * that fits. On an empty list no constant matches.
 */
package com.alvero.gc;

import com.alvero.checks.NotNull;

import java.util.List;

public enum GcType {

  SERIAL("Serial GC") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      // Either of two name pairs is accepted, so two naming schemes for the same collector are
      // recognised.
      return (poolNames.contains("Copy") && poolNames.contains("MarkSweepCompact"))
          || (poolNames.contains("DefNew") && poolNames.contains("SerialOld"));
    }
  },

  PARALLEL("Parallel GC") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      return (poolNames.contains("PS Scavenge") && poolNames.contains("PS MarkSweep")) || (
          poolNames.contains("ParallelScavenge") && poolNames.contains("ParallelOld"));
    }
  },

  PARALLEL_WITH_SERIAL_OLD("ParallelScavenge + SerialOld") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      // ParallelScavenge with ParallelOld matches PARALLEL instead, so the old-generation name
      // decides between the two.
      return poolNames.contains("ParallelScavenge") && poolNames.contains("SerialOld");
    }
  },

  CMS("CMS") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      return poolNames.contains("ParNew") && poolNames.contains("ConcurrentMarkSweep");
    }
  },

  G1("G1") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      // A prefix test, so a name such as "G1 Young Generation" is enough on its own.
      return poolNames.stream().anyMatch(poolName -> poolName.startsWith("G1"));
    }
  },

  ZGC("ZGC") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      // Accepts the exact name "Z" as well as any name starting with "ZGC".
      return poolNames.stream().anyMatch(poolName -> poolName.startsWith("ZGC") || poolName.equals("Z"));
    }
  },
  SHENANDOAH("Shenandoah") {
    @Override
    public boolean matchesPoolNames(@NotNull List<? extends String> poolNames) {
      return poolNames.stream().anyMatch(poolName -> poolName.startsWith("Shenandoah"));
    }
  };

  @NotNull
  private final String displayName;

  GcType(@NotNull String name) {
    displayName = name;
  }

  @NotNull
  public String getName() {
    return displayName;
  }

  /**
   * Each constant supplies its own test; the caller passes the names it has collected.
   */
  public abstract boolean matchesPoolNames(@NotNull List<? extends String> poolNames);
}
