/*
 * Classifies a garbage collector from a list of collector names. Each constant carries a display
 * name and its own test of the list. Most tests require both names of a pair, or either of two
 * pairs, to be present; G1, ZGC and Shenandoah instead accept any single name with a given start.
 * The tests are independent, so one list can satisfy several constants: ParallelScavenge,
 * SerialOld and ParallelOld together match both PARALLEL and PARALLEL_WITH_SERIAL_OLD.
 */
package com.alvero.core;

import com.alvero.asserts.NotNull;

import java.util.List;

public enum GcInfo {

  @NotNull
  SERIAL("Serial GC") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      // Both names of a pair must be present, so a list holding only "Copy" and "SerialOld"
      // matches neither pair and returns false.
      return managedHeapUsers.contains("Copy") && managedHeapUsers.contains("MarkSweepCompact") ||
             managedHeapUsers.contains("DefNew") && managedHeapUsers.contains("SerialOld");
    }
  },
  @NotNull
  PARALLEL("Parallel GC") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      // The first pair is "PS Scavenge" with "PS MarkSweep", the second is "ParallelScavenge" with
      // "ParallelOld"; names from different pairs do not combine.
      return managedHeapUsers.contains("PS Scavenge") && managedHeapUsers.contains("PS MarkSweep") ||
             managedHeapUsers.contains("ParallelScavenge") && managedHeapUsers.contains("ParallelOld");
    }
  },
  @NotNull
  PARALLEL_WITH_SERIAL_OLD("ParallelScavenge + SerialOld") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      return managedHeapUsers.contains("ParallelScavenge") && managedHeapUsers.contains("SerialOld");
    }
  },
  /**
   *  CMS is not reported if it doesn't use ParNew:
   *  here we check for ParNew + CMS and not just for CMS
   */
  @NotNull
  CMS("CMS") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      return managedHeapUsers.contains("ParNew") && managedHeapUsers.contains("ConcurrentMarkSweep");
    }
  },
  @NotNull
  G1("G1") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      // A prefix test, so any one name beginning with "G1" is enough; an empty list returns false.
      return managedHeapUsers.stream().anyMatch(name -> name.startsWith("G1"));
    }
  },
  @NotNull
  ZGC("ZGC") {
    @Override
    public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
      // A name like "Zeta" does not match: it neither starts with "ZGC" nor equals "Z" exactly.
      return managedHeapUsers.stream().anyMatch(name -> name.startsWith("ZGC") || name.equals("Z"));
    }
  },
    @NotNull
    SHENANDOAH("Shenandoah") {
      @Override
      public boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers) {
        return managedHeapUsers.stream().anyMatch(name -> name.startsWith("Shenandoah"));
      }
    };

  @NotNull
  private final String myName;

  GcInfo(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   *
   * @param managedHeapUsers names of garbage collectors
   * @return true if given list corresponds the collector
   */
  public abstract boolean isKnownCollector(@NotNull List<? extends String> managedHeapUsers);

}
