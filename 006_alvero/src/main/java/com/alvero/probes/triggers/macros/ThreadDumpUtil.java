/*
 * Builds text thread dumps through the platform ThreadMXBean: either every live thread, or only
 * the calling thread with its stack trimmed up to a given method. Both entry points format each
 * thread with printThread and turn any failure into a message plus stack trace instead of
 * throwing.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;
import com.alvero.util.logging.LogUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Generates thread dump.
 */
public class ThreadDumpUtil {
  public static @NotNull String getThreadDump() {
    try {
      ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
      final long callerThreadId = Thread.currentThread().getId();

      // Both flags false skip locked monitor and synchronizer details; null entries in the result
      // are skipped below.
      ThreadInfo[] threads = mxBean.dumpAllThreads(false, false);
      StringBuilder res = new StringBuilder();
      for (ThreadInfo thread : threads) {
        if (thread != null) {
          printThread(res, thread, callerThreadId, null, null);
        }
      }
      return res.toString();
    } catch (Throwable t) {
      return "Thread dump failed:\n" + LogUtil.formatStackTrace(t);
    }
  }

  private static void printThread(@NotNull StringBuilder res, @NotNull ThreadInfo thread, long callerThreadId,
    @Nullable String timerMethodClass, @Nullable String timerMethodName) {

    res.append(Strings.quote(thread.getThreadName()));
    res.append(" tid=").append(thread.getThreadId()).append(' ');

    res.append(thread.getThreadState());
    final long lockOwnerId = thread.getLockOwnerId();
    // getLockOwnerId returns -1 when the thread is not blocked on a lock held by another thread,
    // so the lock details are added only otherwise.
    if (lockOwnerId != -1) {
      res.append(" lock owner: ").append(lockOwnerId).append(" lock name: ").append(thread.getLockName());
    }
    res.append("\n");

    StackTraceElement[] stackTrace = thread.getStackTrace();
    int ignoreFirst = 0;
    // Trimming applies only to the caller's own thread with both names given: frames before the
    // first match are dropped and the match is kept, e.g. frames getThreadInfo,
    // getCurrentThreadDump, timer method, caller give ignoreFirst 2; with no match ignoreFirst
    // reaches the array length.
    if (thread.getThreadId() == callerThreadId && timerMethodClass != null && timerMethodName != null) {
      while (ignoreFirst < stackTrace.length) {
        final StackTraceElement el = stackTrace[ignoreFirst];
        if (timerMethodClass.equals(el.getClassName()) && timerMethodName.equals(el.getMethodName())) {
          break;
        }
        ignoreFirst++;
      }
    }

    LogUtil.printStackTrace(res, stackTrace, ignoreFirst);
    res.append("\n");
  }

  @NotNull
  public static String getCurrentThreadDump(@NotNull String timerMethodClass, @NotNull String timerMethodName) {
    StringBuilder res = new StringBuilder();
    try {
      ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
      final long callerThreadId = Thread.currentThread().getId();

      // Integer.MAX_VALUE as the depth asks for the whole stack, so trimming can find the timer
      // frame however deep it is.
      final ThreadInfo thread = mxBean.getThreadInfo(callerThreadId, Integer.MAX_VALUE);
      if (thread != null) {
        printThread(res, thread, callerThreadId, timerMethodClass, timerMethodName);
      }
    } catch (Throwable t) {
      return "Thread dump failed:\n" + LogUtil.formatStackTrace(t);
    }

    return res.toString();
  }
}
