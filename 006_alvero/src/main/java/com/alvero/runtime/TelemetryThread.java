/*
 * Samples JVM management data and native agent readings into the static TelemetryValues fields,
 * then pushes them into the registered counters and asks the native side to store one telemetry
 * record per sample. run is the entry point: it reports runtime properties, registers counters
 * through addTelemetryCounters, then loops fillValues, storeTelemetryRecord and handleTriggers,
 * and waits on ourPauseMonitor for the rest of each period until the shutdown phase is seen.
 * fillValues writes the TelemetryValues fields that handleTriggers later reads to decide whether
 * listeners fire. Listeners paused by a sleep or wait-for-event action keep their resume point in
 * a map that survives from one sample to the next.
 */
package com.alvero.runtime;

import com.alvero.TimeConstants;
import com.alvero.api.ProbeActivityMode;
import com.alvero.asserts.NotNull;
import com.alvero.oome.OomeDumper;
import com.alvero.probes.BasicTelemetry;
import com.alvero.probes.Counter;
import com.alvero.probes.GcPauseCounter;
import com.alvero.probes.MemoryPoolCounter;
import com.alvero.probes.TelemetryCounter;
import com.alvero.probes.triggers.CpuUsageListenerImpl;
import com.alvero.probes.triggers.HeapMemoryUsageListenerImpl;
import com.alvero.probes.triggers.JvmExitListenerImpl;
import com.alvero.probes.triggers.JvmStartListenerImpl;
import com.alvero.probes.triggers.MethodListenerImpl;
import com.alvero.probes.triggers.NonHeapMemoryUsageListenerImpl;
import com.alvero.probes.triggers.TelemetryValues;
import com.alvero.probes.triggers.TimerListenerImpl;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.probes.triggers.actions.ActionUtil;
import com.alvero.probes.triggers.actions.SleepAction;
import com.alvero.probes.triggers.actions.WaitForEventToFinishAction;
import com.alvero.util.Strings;
import com.alvero.util.UnexpectedValueException;
import com.alvero.util.Value;
import com.alvero.util.logging.LogUtil;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * The controlling part of the telemetry facility is here: obtains counter values and stores a telemetry
 * record for each sample.
 *
 * <p>The basic counters are defined in {@link com.alvero.probes.BasicTelemetry}.
 */
public final class TelemetryThread {

  /**
   * Garbage collector names, looked up on each sample only while this list is empty, so once
   * filled it is never refreshed and each name is sent to AgentNatives.addGcName only once.
   */
  private final ArrayList<String> myCollectorNames = new ArrayList<>(2);
  /**
   * Memory pool counters keyed by pool name or by a fixed total key; the map's size also supplies
   * the 1-based index used to build a new counter's id.
   */
  private final @NotNull HashMap<String, MemoryPoolCounter> myMemoryPoolKey2Counter = new HashMap<>();

  /**
   * Counters whose values are set on every sample; filled by addTelemetryCounters before the first
   * sample and grown whenever a new memory pool counter is created.
   */
  private final @NotNull ArrayList<TelemetryCounter> myTelemetryCounters = new ArrayList<>();

  /**
   * Tracing-clock time of the previous sample; it starts at 0, so the first CPU percentage is
   * spread over all the time since that clock's origin.
   */
  private long myLastTimeNsForCpuUsagePercent;

  /**
   * The count goes into a static field, so the most recently constructed instance decides the
   * value used by fillValues and handleTriggers.
   */
  public TelemetryThread() {
    ourProcessorCount = Runtime.getRuntime().availableProcessors();
  }

  /**
   * Reuses the counter under mapKey, or creates one whose id comes from guidFunction applied to
   * map size plus one. Totals share the map, so if the first sample finds pools A, B and C they
   * get indexes 1 to 3, the heap and non-heap totals take 4 and 5, and a pool appearing later gets
   * "alvero.memory.pool.6". A new counter is added to myTelemetryCounters only once, at creation.
   */
  private @NotNull MemoryPoolCounter getOrCreateMemoryPoolCounter(@NotNull String mapKey,
                                                                  @NotNull String poolName,
                                                                  @NotNull IntFunction<String> guidFunction,
                                                                  final boolean heap,
                                                                  @NotNull String... groups) {
    MemoryPoolCounter counter = myMemoryPoolKey2Counter.get(mapKey);
    if (counter == null) {
      int baseOneIndex = myMemoryPoolKey2Counter.size() + 1;
      counter = new MemoryPoolCounter(poolName, guidFunction.apply(baseOneIndex), heap, groups);
      myMemoryPoolKey2Counter.put(mapKey, counter);
      myTelemetryCounters.add(new TelemetryCounter(counter, null));
    }
    return counter;
  }

  /**
   * Called before counters are created and at the top of each sample loop; a true result makes run
   * return, and the log line records which of those points saw the shutdown.
   */
  public static boolean shouldExitNowBecauseOfShutdown(@NotNull String when) {
    // phase 8: the agent is shutting down
    if (AgentNatives.getPhase() == 8) {
      AgentNatives.messageToLogFile("telemetry thread: exiting now (" + when + ")");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gathers memory, class, thread, GC and CPU readings into TelemetryValues, sets every counter's
   * values, then derives the CPU percentage and uptime; any single failing source leaves its
   * fields at their previous values instead of aborting the sample.
   */
  private void fillValues() {
    long heapMemoryUsed = 0;
    long nonHeapMemoryUsed = 0;
    long heapMemoryCommitted = 0;
    long nonHeapMemoryCommitted = 0;

    // Every MXBean access is wrapped in a catch of Throwable, so an unavailable bean only skips
    // its readings.
    List<MemoryPoolMXBean> memoryPoolMXBeans = null;
    try {
      memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
    } catch (Throwable e) {
      // ignore problem
    }
    // Fresh maps are built on each sample and assigned whole below, so a reader holding the
    // previous map never sees it half filled.
    HashMap<String, Long> heapUsageByMemoryPoolsMap = new HashMap<>();
    HashMap<String, Long> nonHeapUsageByMemoryPoolsMap = new HashMap<>();
    if (memoryPoolMXBeans != null) {
      for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
        MemoryUsage usage;
        String memoryPoolName;
        boolean heap;
        try {
          memoryPoolName = memoryPoolMXBean.getName();
          heap = memoryPoolMXBean.getType() == MemoryType.HEAP;
          usage = memoryPoolMXBean.getUsage();
        } catch (Throwable e) {
          // skip problematic MXBeans
          continue;
        }

        // The pool counter receives the raw usage values; only the sums below clamp used and
        // committed bytes at zero.
        getOrCreateMemoryPoolCounter(memoryPoolName, memoryPoolName, n -> "alvero.memory.pool." + n, heap).update(usage.getUsed(), usage.getCommitted(),
                                                                                                                   usage.getInit(), usage.getMax());

        long used = Math.max(usage.getUsed(), 0);
        long committed = Math.max(usage.getCommitted(), 0);

        if (heap) {
          heapMemoryUsed += used;
          heapMemoryCommitted += committed;
          heapUsageByMemoryPoolsMap.put(memoryPoolName, used);
        } else {
          nonHeapMemoryUsed += used;
          nonHeapMemoryCommitted += committed;
          nonHeapUsageByMemoryPoolsMap.put(memoryPoolName, used);
        }
      }
    }

    TelemetryValues.ourHeapMemoryPoolName2UsedBytes = heapUsageByMemoryPoolsMap;
    TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes = nonHeapUsageByMemoryPoolsMap;
    // make sure processMemoryUsed is not negative
    TelemetryValues.ourProcessMemoryUsed = Math.max(AgentNatives.getProcessPhysicalMemoryUsage(), 0);

    MemoryMXBean memoryMXBean = null;
    try {
      memoryMXBean = ManagementFactory.getMemoryMXBean();
    } catch (Throwable t) {
    }
    MemoryUsage usage = null;
    try {
      if (memoryMXBean != null) {
        usage = memoryMXBean.getHeapMemoryUsage();
      }
    } catch (Throwable t) {
    }
    // Stays -1 when no heap MemoryUsage is available, matching the MemoryUsage convention for an
    // undefined value; ourHeapMemoryMax then keeps its previous value.
    long heapMemoryInit = -1;
    if (usage != null) {
      // Takes the larger of the bean's total and the pool sum: if the bean reports 100 MB used
      // while the pools add up to 104 MB, 104 MB is stored.
      TelemetryValues.ourHeapMemoryUsed = Math.max(usage.getUsed(), heapMemoryUsed);
      TelemetryValues.ourHeapMemoryCommitted = Math.max(usage.getCommitted(), heapMemoryCommitted);
      TelemetryValues.ourHeapMemoryMax = usage.getMax();
      heapMemoryInit = usage.getInit();
    } else {
      TelemetryValues.ourHeapMemoryUsed = heapMemoryUsed;
      TelemetryValues.ourHeapMemoryCommitted = heapMemoryCommitted;
    }
    {
      // Heap total counter under a fixed key and id; on the first sample it is created after all
      // per-pool counters.
      getOrCreateMemoryPoolCounter("alvero.memory.heap.total",
                                   "All pools",
                                   n -> "alvero.memory.heap.total",
                                   true,
                                   "memory").update(TelemetryValues.ourHeapMemoryUsed,
                                                           TelemetryValues.ourHeapMemoryCommitted,
                                                           heapMemoryInit,
                                                           TelemetryValues.ourHeapMemoryMax);
    }

    // Retrieve NON-heap memory usage
    usage = null;
    try {
      if (memoryMXBean != null) {
        usage = memoryMXBean.getNonHeapMemoryUsage();
      }
    } catch (Throwable t) {
    }
    // Same handling as for the heap: -1 init and the previous max are kept when the non-heap usage
    // cannot be read.
    long nonHeapMemoryInit = -1;
    if (usage != null) {
      TelemetryValues.ourNonHeapMemoryUsed = Math.max(usage.getUsed(), nonHeapMemoryUsed);
      TelemetryValues.ourNonHeapMemoryCommitted = Math.max(usage.getCommitted(), nonHeapMemoryCommitted);
      TelemetryValues.ourNonHeapMemoryMax = usage.getMax();
      nonHeapMemoryInit = usage.getInit();
    } else {
      TelemetryValues.ourNonHeapMemoryUsed = nonHeapMemoryUsed;
      TelemetryValues.ourNonHeapMemoryCommitted = nonHeapMemoryCommitted;
    }
    {
      getOrCreateMemoryPoolCounter("alvero.memory.non.heap.total",
                                   "All pools",
                                   n -> "alvero.memory.non.heap.total",
                                   false,
                                   "memory").update(TelemetryValues.ourNonHeapMemoryUsed,
                                                           TelemetryValues.ourNonHeapMemoryCommitted,
                                                           nonHeapMemoryInit,
                                                           TelemetryValues.ourNonHeapMemoryMax);
    }

    // Retrieve class and thread counters
    {
      ClassLoadingMXBean classLoadingMXBean = null;
      try {
        classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
      } catch (Throwable e) {
      }
      if (classLoadingMXBean != null) {
        TelemetryValues.ourLoadedClassCount = classLoadingMXBean.getLoadedClassCount();
        TelemetryValues.ourUnloadedClassCount = (int)classLoadingMXBean.getUnloadedClassCount();
      }
    }
    {
      ThreadMXBean threadMXBean = null;
      try {
        threadMXBean = ManagementFactory.getThreadMXBean();
      } catch (Throwable e) {
      }
      if (threadMXBean != null) {
        TelemetryValues.ourLiveThreadCount = threadMXBean.getThreadCount();
        // Clamped at zero so a negative reading never reaches the counters.
        TelemetryValues.ourDaemonThreadCount = Math.max(0, threadMXBean.getDaemonThreadCount());
        TelemetryValues.ourTotalStartedThreadCount = (int)threadMXBean.getTotalStartedThreadCount();
      }
    }

    // Retrieve GC names
    if (myCollectorNames.isEmpty()) {
      List<GarbageCollectorMXBean> beans = null;
      try {
        beans = ManagementFactory.getGarbageCollectorMXBeans();
      } catch (Throwable t) {
      }
      if (beans != null) {
        for (GarbageCollectorMXBean bean : beans) {
          String collectorName = bean.getName();
          myCollectorNames.add(collectorName);
          AgentNatives.addGcName(collectorName);
        }
      }
    }

    // Index 0 holds total process CPU nanoseconds and index 1 kernel-mode nanoseconds; readings
    // that are not positive are ignored, so the fields keep their last good values.
    long[] cpuTime = AgentNatives.getProcessCpuTimeSplitNs();
    long cpuTimeTotalNs = cpuTime[0];
    long cpuTimeKernelNs = cpuTime[1];
    if (cpuTimeKernelNs > 0) {
      TelemetryValues.ourCpuTimeKernelNs = cpuTimeKernelNs;
    }

    long systemCpuTimeNs = AgentNatives.getSystemCpuTimeNs();
    if (systemCpuTimeNs > 0) {
      TelemetryValues.ourCpuTimeSystemNs = systemCpuTimeNs;
    }

    // Previous total captured before it is overwritten; if the new reading is not positive the
    // total stays unchanged and the computed CPU percentage becomes 0.
    long oldCpuTimeTotalNs = TelemetryValues.ourCpuTimeTotalNs;
    if (cpuTimeTotalNs > 0) {
      TelemetryValues.ourCpuTimeTotalNs = cpuTimeTotalNs;
      TelemetryValues.ourCpuTimeMs = (int)TimeConstants.nsToMs(cpuTimeTotalNs);
    }

    // Runs over every registered counter, including any memory pool counter created earlier in
    // this same call.
    for (TelemetryCounter telemetryCounter : myTelemetryCounters) {
      telemetryCounter.setValuesAndResetMinMax();
    }
    final long nowNs = AgentNatives.getTimeNsForTracing();
    // Percent is CPU-time delta divided by processors and by wall-time delta: 4 processors using
    // 2,000,000,000 ns of CPU in 1,000,000,000 ns gives 2e9 / 4 / 1e9 * 100 = 50. The processor
    // count is floored at 1, and a clock that has not advanced leaves the previous percentage in
    // place.
    if (nowNs > myLastTimeNsForCpuUsagePercent) {
      TelemetryValues.ourCpuUsagePercent =
        (int)(((double)(TelemetryValues.ourCpuTimeTotalNs - oldCpuTimeTotalNs)) /
              Math.max(ourProcessorCount, 1) /
              (nowNs - myLastTimeNsForCpuUsagePercent) *
              100);
    }
    myLastTimeNsForCpuUsagePercent = nowNs;
    TelemetryValues.ourUptimeMs = AgentNatives.getUptimeMs();

    // Marks that at least one sample has completed.
    TelemetryValues.ourOnceUpdated = true;
  }

  /**
   * Blocks the calling thread for the agent's lifetime; with a non-positive telemetry period it
   * returns right after reporting runtime properties, so no counters are registered and triggers
   * are never evaluated.
   */
  public void run(boolean enableOOME) {
    // Set before any MXBean is used in this thread.
    Core.ourCanAccessMBeans = true;
    if (enableOOME) {
      OomeDumper.enable();
    }

    try {
      RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
      // Each getter falls back to a default (empty boot class path, empty argument list, 0 start
      // time and uptime); the JVM arguments are sent joined with newlines.
      String bootClassPath = callSafe(runtimeMXBean::getBootClassPath, "");
      List<String> jvmArgsList = callSafe(runtimeMXBean::getInputArguments, Collections.emptyList());
      Core.ourStartTimeMs = callSafe(runtimeMXBean::getStartTime, 0L);
      long uptimeMs = callSafe(runtimeMXBean::getUptime, 0L);
      AgentNatives.setRuntimeProperties(Core.ourStartTimeMs, uptimeMs, bootClassPath, Strings.join(jvmArgsList, "\n", false));
    } catch (Throwable e) {
      // the runtime MBean may be unavailable, so we will just use defaults
    }

    int telemetryPeriodMs = Core.ourTelemetryPeriodMs;
    if (telemetryPeriodMs <= 0) {
      return;
    }

    if (shouldExitNowBecauseOfShutdown("before creating counters")) return;

    addTelemetryCounters();

    // Weak keys let a listener no longer referenced elsewhere be dropped together with its pending
    // resume state.
    WeakHashMap<TriggerListener<ActionImpl>, WaitingActions> waitingListeners = new WeakHashMap<>();

    // Threshold above which a slow sample is logged.
    int telemetrySampleThresholdMs = AgentNatives.teleSampleThresholdMs();

    while (!shouldExitNowBecauseOfShutdown("sample")) {
      long started = AgentNatives.getTimeMsForTracing();
      try {
        // A failing fillValues is only logged; the record below is still stored with whatever
        // values were set.
        fillValues();
      } catch (Throwable e) {
        AgentNatives.messageToLogFile(LogUtil.formatStackTrace(e));
      }
      long fillFinished = AgentNatives.getTimeMsForTracing();
      AgentNatives.storeTelemetryRecord();
      long storeFinished = AgentNatives.getTimeMsForTracing();

      long telemetrySampleTime = storeFinished - started;
      if (telemetrySampleTime > telemetrySampleThresholdMs) {
        // The warning shows total time, then fill time and store time separated by a slash.
        AgentNatives.messageToLogFile("warning: long telemetry sample: " + telemetrySampleTime + " ms (" + (fillFinished - started) +
                                      "/" + (storeFinished - fillFinished) + ")");
      }

      // Not inside a try, so an exception thrown here ends the sampling loop and run.
      handleTriggers(waitingListeners, ourProcessorCount);

      long handleTriggersFinished = AgentNatives.getTimeMsForTracing();
      long elapsedTime = handleTriggersFinished - started;
      // Only the rest of the period is waited: a 1000 ms period with 150 ms of work waits 850 ms,
      // and work longer than the period starts the next sample at once. A notify on
      // ourPauseMonitor ends the wait early, and interrupts are swallowed.
      long sleepTime = telemetryPeriodMs - elapsedTime;
      if (sleepTime > 0) {
        synchronized (ourPauseMonitor) {
          try {
            ourPauseMonitor.wait(sleepTime);
          } catch (InterruptedException e) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * For each listener either resumes a paused action list or tests its trigger and starts from
   * action 0. Actions run in order until a SleepAction or WaitForEventToFinishAction, which
   * records the next index and a deadline in waitingListeners and stops; a later call resumes from
   * that index.
   */
  private static void handleTriggers(@NotNull WeakHashMap<TriggerListener<ActionImpl>, WaitingActions> waitingListeners, int cpuCount) {
    for (TriggerListener<ActionImpl> listener : Core.getListeners()) {
      long uptimeMs = AgentNatives.getUptimeMs();
      boolean shouldTrigger;
      int actionIndex;
      WaitingActions waitingActions = waitingListeners.get(listener);
      if (waitingActions != null) {
        // Before the deadline a sleeping listener is skipped, while a wait-for-event listener
        // resumes early once its event is reported finished; listener types without such a check
        // count as finished at once. From the deadline on, both resume.
        if (uptimeMs < waitingActions.myWaitEndUptimeMs) {
          if (!waitingActions.myWaitForEventToFinish) {
            continue;
          }
          boolean finished;
          if (listener instanceof CpuUsageListenerImpl) {
            finished = ((CpuUsageListenerImpl)listener).isEventFinished(uptimeMs, TelemetryValues.ourCpuTimeMs, cpuCount);
          } else if (listener instanceof HeapMemoryUsageListenerImpl) {
            finished = ((HeapMemoryUsageListenerImpl)listener).isEventFinished(TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
          } else if (listener instanceof NonHeapMemoryUsageListenerImpl) {
            finished = ((NonHeapMemoryUsageListenerImpl)listener).isEventFinished(TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
          } else {
            finished = true;
          }
          if (!finished) {
            continue;
          }
        }
        // time to continue on wait-for-event actions OR
        // wait timeout has passed on the sleep action -> continue from the following action
        waitingListeners.remove(listener);
        // Continue from the action after the one that paused.
        actionIndex = waitingActions.myNextActionIndex;
      } else {
        // perform all the necessary actions
        if (listener instanceof CpuUsageListenerImpl) {
          CpuUsageListenerImpl cpuUsageListener = (CpuUsageListenerImpl)listener;
          shouldTrigger = cpuUsageListener.shouldTrigger(uptimeMs, TelemetryValues.ourCpuTimeMs, cpuCount);
        } else if (listener instanceof HeapMemoryUsageListenerImpl) {
          HeapMemoryUsageListenerImpl memoryUsageListener = (HeapMemoryUsageListenerImpl)listener;
          shouldTrigger = memoryUsageListener.shouldTrigger(uptimeMs, TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
        } else if (listener instanceof NonHeapMemoryUsageListenerImpl) {
          NonHeapMemoryUsageListenerImpl memoryUsageListener = (NonHeapMemoryUsageListenerImpl)listener;
          shouldTrigger = memoryUsageListener.shouldTrigger(uptimeMs, TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
        } else if (listener instanceof TimerListenerImpl) {
          TimerListenerImpl timerListener = (TimerListenerImpl)listener;
          shouldTrigger = timerListener.shouldTrigger(uptimeMs);
        } else if (listener instanceof JvmExitListenerImpl) {
          // Exit, start and method listeners never fire from the telemetry loop.
          shouldTrigger = false;
        } else if (listener instanceof JvmStartListenerImpl) {
          shouldTrigger = false;
        } else if (listener instanceof MethodListenerImpl) {
          shouldTrigger = false;
        } else {
          // An unknown listener type throws, which escapes handleTriggers and ends run.
          throw new UnexpectedValueException(listener);
        }
        if (!shouldTrigger) continue;
        actionIndex = 0;
      }

      ArrayList<ActionImpl> actions = listener.getActions();
      int len = actions.size();
      for (int i = actionIndex; i < len; i++) {
        ActionImpl action = actions.get(i);
        if (action instanceof SleepAction) {
          // Deadline is current uptime plus the sleep length; the false flag stops an early
          // resume.
          waitingListeners.put(listener, new WaitingActions(i + 1, AgentNatives.getUptimeMs() + ((SleepAction)action).myDuration.getMilliseconds(), false));
          break;
        }
        if (action instanceof WaitForEventToFinishAction) {
          WaitForEventToFinishAction waitForEventToFinish = (WaitForEventToFinishAction)action;
          // A maximum wait of zero or less means no deadline, so only the event finishing resumes
          // the list; a 5000 ms maximum at uptime 20000 resumes by 25000 at the latest.
          waitingListeners.put(listener, new WaitingActions(i + 1,
                                                            waitForEventToFinish.myMaxTimeToWait.getMilliseconds() <= 0 ?
                                                            Long.MAX_VALUE : AgentNatives.getUptimeMs() +
                                                                             waitForEventToFinish.myMaxTimeToWait.getMilliseconds(), true));
          break;
        }
        // Every other action runs immediately with all context arguments null.
        ActionUtil.performSafe(action, null, null, null, null, null, null, null, null);
      }
      // Called only when the list ran to its end without pausing, including a resumed list that
      // finishes.
      if (!waitingListeners.containsKey(listener)) {
        listener.onActionsCompleted();
      }
    }
  }

  /**
   * Resume state of a paused listener: the index to continue from, the uptime deadline, and
   * whether it may resume early when its event finishes.
   */
  private static final class WaitingActions {
    final int myNextActionIndex;
    final long myWaitEndUptimeMs;
    private final boolean myWaitForEventToFinish;

    public WaitingActions(int nextActionIndex, long waitEndUptimeMs, boolean waitForEventToFinish) {
      myNextActionIndex = nextActionIndex;
      myWaitEndUptimeMs = waitEndUptimeMs;
      myWaitForEventToFinish = waitForEventToFinish;
    }
  }

  /**
   * Registers basic counters first, then GC pause counters when the native side enables them, then
   * every non-null static Counter field of the probe classes listed for each activity mode, tagged
   * with the probe class name. Classes that fail to load through the system class loader are
   * skipped.
   */
  private void addTelemetryCounters() {
    for (Counter counter : BasicTelemetry.ourBasicTelemetryCounters) {
      myTelemetryCounters.add(new TelemetryCounter(counter, null));
    }
    if (AgentNatives.withGcPauseCounter()) {
      for (Counter counter : GcPauseCounter.setupGcCounters()) {
        myTelemetryCounters.add(new TelemetryCounter(counter, null));
      }
    }

    ArrayList<String> probeClassNames = new ArrayList<>();
    for (int activityMode : ProbeActivityMode.ALL) {
      Collections.addAll(probeClassNames, AgentNatives.getProbes(activityMode));
    }
    for (String probeClassName : probeClassNames) {
      Class<?> klass;
      try {
        klass = ClassLoader.getSystemClassLoader().loadClass(probeClassName);
      } catch (Exception e) {
        continue;
      }

      for (Field field : klass.getDeclaredFields()) {
        // Made accessible so private static fields can be read; a field whose read still fails is
        // skipped.
        field.setAccessible(true);
        // Only static fields are read, since there is no probe instance; a non-static Counter
        // field is skipped.
        if (Counter.class.isAssignableFrom(field.getType()) && Modifier.isStatic(field.getModifiers())) {
          Counter counter;
          try {
            counter = (Counter)field.get(null);
          } catch (IllegalAccessException e) {
            continue;
          }
          if (counter != null) {
            myTelemetryCounters.add(new TelemetryCounter(counter, probeClassName));
          }
        }
      }
    }

  }

  /**
   * Any Throwable from the supplier yields defaultValue; otherwise the result is passed through
   * Value.notNull together with the same default.
   */
  static <T> @NotNull T callSafe(@NotNull Supplier<T> callable, @NotNull T defaultValue) {
    try {
      return Value.notNull(callable.get(), defaultValue);
    } catch (Throwable e) {
      return defaultValue;
    }
  }

  /**
   * Written by the constructor, read when computing CPU percentage and passed to handleTriggers
   * for CPU listeners.
   */
  public static int ourProcessorCount;

  /**
   * The sampling loop waits on this monitor between samples, so code in this package can notify it
   * to start the next sample early.
   */
  static final Object ourPauseMonitor = new Object();
}
