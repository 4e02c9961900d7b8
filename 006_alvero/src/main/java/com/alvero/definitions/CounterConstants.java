/*
 * Collects shared string constants for counters: tags, display paths, display names and GUIDs,
 * with most GUID and NAME fields paired. Each field is a compile-time constant, so javac copies
 * its value into every class that reads it, and changing a value means rebuilding those classes.
 * The GUID_PREFIX_ fields end in a dot and are completed by appending text, as the existing
 * comments show with a generation number.
 */
package com.alvero.definitions;

import com.alvero.util.TsClass;

@TsClass
public final class CounterConstants {
  public static final String TAG_CPU = "cpu";
  public static final String TAG_MEMORY = "memory";
  public static final String TAG_ALLOCATIONS = "allocations";
  public static final String TAG_EXCEPTIONS = "exceptions";
  public static final String TAG_THREADS = "threads";

  public static final String PATH_ALLOCATIONS = "Object allocations";
  public static final String PATH_ALL_COLLECTORS = "All collectors";
  public static final String PATH_ALL_POOLS = "All pools";
  public static final String PATH_CLASSES = "Classes";
  public static final String PATH_CPU = "CPU time";
  public static final String PATH_EXCEPTIONS = "Exceptions";
  /**
   * PATH_GC_YJP and PATH_GC_YNP differ only in their last word, "collectors" versus "collections".
   */
  public static final String PATH_GC_YJP = "Garbage collectors";
  public static final String PATH_GC_YNP = "Garbage collections";
  public static final String PATH_HEAP_YJP = "Heap";
  public static final String PATH_HEAP_YNP = "CLR heap";
  public static final String PATH_MEMORY = "Memory";
  public static final String PATH_NON_HEAP = "Non-Heap";
  public static final String PATH_THREADS = "Threads";

  /**
   * Same text as NAME_YNP_CLR_HEAP_TOTAL, so the two names can't be told apart by value alone.
   */
  public static final String NAME_YNP_GC_TOTAL_COUNT = "All generations";
  public static final String NAME_YNP_CPU_GC_TOTAL_NS = "Time spent in GC";

  /**
   * Every GUID here begins with "alvero." followed by dot-separated lowercase segments, with a
   * unit such as count or ns last where one is given.
   */
  public static final String GUID_CLASSES_LOADED_COUNT = "alvero.classes.loaded.count";
  public static final String NAME_CLASSES_LOADED_COUNT = "Loaded classes";

  public static final String GUID_CLASSES_UNLOADED_COUNT = "alvero.classes.unloaded.count";
  public static final String NAME_CLASSES_UNLOADED_COUNT = "Unloaded classes";

  public static final String GUID_THREADS_STARTED_COUNT = "alvero.threads.started.count";
  public static final String NAME_THREADS_STARTED_COUNT = "Started threads";

  public static final String GUID_THREADS_LIVE_TOTAL_COUNT = "alvero.threads.live.total.count";
  public static final String NAME_THREADS_LIVE_TOTAL_COUNT = "All threads";

  public static final String GUID_THREADS_LIVE_DAEMON_COUNT = "alvero.threads.live.daemon.count";
  public static final String NAME_THREADS_LIVE_DAEMON_COUNT = "Daemon threads";

  public static final String GUID_THREADS_VIRTUAL_TOTAL_COUNT = "alvero.threads.virtual.total.count";
  public static final String NAME_THREADS_VIRTUAL_TOTAL_COUNT = "All virtual threads";

  public static final String GUID_CPU_PROCESS_TOTAL_NS = "alvero.cpu.process.total.ns";
  public static final String NAME_CPU_PROCESS_TOTAL_NS = "Process (user + kernel)";

  public static final String GUID_CPU_PROCESS_KERNEL_NS = "alvero.cpu.process.kernel.ns";
  public static final String NAME_CPU_PROCESS_KERNEL_NS = "Process (kernel)";

  public static final String GUID_CPU_SYSTEM_TOTAL_NS = "alvero.cpu.system.total.ns";
  public static final String NAME_CPU_SYSTEM_TOTAL_NS = "System";

  public static final String GUID_ALLOCATIONS_COUNT = "alvero.allocations.count";
  public static final String NAME_ALLOCATIONS_COUNT = "Objects";

  public static final String GUID_ALLOCATIONS_SIZE = "alvero.allocations.size";
  public static final String NAME_ALLOCATIONS_SIZE = "Bytes";

  public static final String GUID_EXCEPTIONS_COUNT = "alvero.exceptions.count";
  public static final String NAME_EXCEPTIONS_COUNT = "Thrown exceptions";

  public static final String GUID_GC_TOTAL = "alvero.gc.total";
  /**
   * GUID_GC_TOTAL and its derived GUIDs also start with this prefix, so a plain prefix test on
   * "alvero.gc." matches "alvero.gc.total.count" as well.
   */
  public static final String GUID_PREFIX_GC = "alvero.gc.";
  /**
   * The ynp GUIDs sit under "alvero.ynp." and do not share the prefixes of the plain memory GUIDs
   * below.
   */
  public static final String GUID_YNP_MEMORY_PROCESS_TOTAL = "alvero.ynp.memory.process.total";
  public static final String NAME_YNP_MEMORY_PROCESS_TOTAL = "Process memory";
  public static final String GUID_YNP_CLR_HEAP_TOTAL = "alvero.ynp.memory.heap.total";
  public static final String NAME_YNP_CLR_HEAP_TOTAL = "All generations";

  /**
   * Derived by suffixing, giving "alvero.gc.total.count"; the ns variant gives
   * "alvero.gc.total.ns".
   */
  public static final String GUID_GC_TOTAL_COUNT = GUID_GC_TOTAL + ".count";
  public static final String GUID_GC_TOTAL_NS = GUID_GC_TOTAL + ".ns";

  public static final String GUID_HEAP_TOTAL = "alvero.memory.heap.total";
  public static final String GUID_NON_HEAP_TOTAL = "alvero.memory.non.heap.total";


  /**
   * Neither heap total GUID starts with this prefix: "alvero.memory.heap.total" does not begin
   * with "alvero.memory.pool.".
   */
  public static final String GUID_PREFIX_MEMORY_POOL = "alvero.memory.pool.";

  /**
   * "alvero.ynp.memory.gen.1"
   */
  public static final String GUID_PREFIX_YNP_CLR_HEAP = "alvero.ynp.memory.gen.";

  /**
   * "alvero.ynp.gc.gen.1"
   */
  public static final String GUID_PREFIX_YNP_GC_COUNT = "alvero.ynp.gc.gen.";
}
