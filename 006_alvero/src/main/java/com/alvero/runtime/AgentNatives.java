/*
 * Declares the Java side of a native profiling agent. Nearly every member is a native method whose
 * body lives in a JNI library, so calling one before that library is linked throws
 * UnsatisfiedLinkError. The int constants are the mode, format and cause codes passed to those
 * natives. The few Java-bodied methods are thin wrappers. captureSnapshotSafe turns any failure
 * into a returned stack trace, and forceGc falls back to System.gc(). The log helpers add a prefix
 * or a formatted throwable before handing one string to messageToLogFile.
 */
package com.alvero.runtime;

import com.alvero.TimeConstants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.logging.LogUtil;

public final class AgentNatives {

    /**
     * These are allocation modes for the allocMode argument of setAllocationProfilingMode. Value 2
     * has no constant here.
     */
    public static final int ALLOC_MODE_OFF = 0;
    public static final int ALLOC_MODE_BCI = 1;
    public static final int ALLOC_MODE_HEAP_SAMPLING = 3;
    public static final int ALLOC_MODE_OBJECT_COUNTING = 4;

    /**
     * These are CPU modes for the cpuMode argument of setCpuProfilingMode. Values 2 and 3 have no
     * constant here.
     */
    public static final int CPU_MODE_OFF = 0;
    public static final int CPU_MODE_SAMPLING = 1;
    public static final int CPU_MODE_TRACING = 4;
    public static final int CPU_MODE_CALL_COUNTING = 5;

    /**
     * These are format codes for the snapshotFormat argument of captureSnapshot,
     * captureSnapshotSafe and addSnapshotInfo.
     */
    public static final int SNAPSHOT_FORMAT_PERFORMANCE = 0;
    public static final int SNAPSHOT_FORMAT_MEMORY = 1;
    public static final int SNAPSHOT_FORMAT_HPROF = 2;
    public static final int SNAPSHOT_FORMAT_JFR = 3;

    /**
     * These are cause codes for the snapshotCause or cause arguments. JfrSupport.onShutdown passes
     * SNAPSHOT_CAUSE_ON_EXIT to Core.captureSnapshotOnExit.
     */
    public static final int SNAPSHOT_CAUSE_NONE = 0;
    public static final int SNAPSHOT_CAUSE_TRIGGER = 1;
    public static final int SNAPSHOT_CAUSE_OOME = 2;
    public static final int SNAPSHOT_CAUSE_ON_EXIT = 3;

    public static native long getTotalCreatedObjectSize();

    public static native long getTotalCreatedObjectCount();

    public static native long getTotalExceptionsThrown();

    /**
     * The yjp natives are package-private and are reached through Callback. init_A calls yjpInit0,
     * init_AC calls yjpInitAc, and the entry, line and exit variants call the rest. methodEntry_A
     * returns either the yjpMethodEntry0 result or AdaptiveTracing's empty array.
     */
    static native int yjpInit0(Object nodeMappings, int nodesAllocatorWithoutOwnNode, int perClassMethodIndex, short yjpPhase);

    static native void yjpInitAc(Object nodeMappings, long acPtrBase);

    static native int[] yjpMethodEntry0(int methodIndex);

    static native int[] yjpMethodEntryCc(long acPtrBase);

    static native void yjpMethodLine0(int line);

    static native void yjpMethodExit0(int methodIndex);

    /**
     * createEventTable returns an int table id and createEventTableRow an int row id. These are
     * the same kinds of value that the row and column methods below take as tableId and rowId.
     */
    public static native int createEventTable(final String name, final String description);

    @Nullable
    public static native String getEventTableDescription(int tableId);

    public static native int createEventTableRow(final int tableId);

    public static native void closeEventTableRow(final int tableId, final int rowId, final boolean exceptionOnly, @Nullable final String exception);

    public static native void deleteEventTableRow(final int tableId, final int rowId);

    public static native void setEventTableInt32Column(final int tableId, final int rowId, final int column, final int value);

    public static native void setEventTableLongColumn(final int tableId, final int rowId, final int column, final long value);

    public static native void setEventTableStringColumn(final int tableId, final int rowId, final int column, final String value);

    public static native void setMinimumRecordedLastingEventTime(final int tableId, final int minimumTimeMs);

    public static native int getPhase();

    /**
     * createObjectMap returns a long, and objectMapGet, objectMapPut and deleteObjectMap each take
     * a long as objectMapBase.
     */
    public static native long createObjectMap();

    public static native void deleteObjectMap(long objectMapBase);

    public static native int objectMapGet(long objectMapBase, Object object);

    public static native int objectMapPut(long objectMapBase, @NotNull Object object, int id, boolean isJFRObject, int snapshotSyncIndex);

    public static native long objectGetId(@NotNull Object object);

    public static native boolean isLiveObjectId(long id);

    public static native void registerProcessExitListener(long pid, int handle);

    @Nullable
    public static native int[] getExitedProcesses();

    @Nullable
    public static native String captureSnapshot(String filePath, String annotation, int snapshotFormat,
                                                int snapshotCause);

    /**
     * Catches every Throwable, including Errors such as UnsatisfiedLinkError, and returns the
     * formatted stack trace in place of the native result. A caller therefore gets a String either
     * way and cannot tell a trace from a string the native returned.
     */
    @Nullable
    public static String captureSnapshotSafe(final String filePath, final String annotation,
                                             final int snapshotFormat, final int snapshotCause) {
        try {
            return captureSnapshot(filePath, annotation, snapshotFormat, snapshotCause);
        } catch (final Throwable t) {
            return LogUtil.formatStackTrace(t);
        }
    }

    public static native void setAllocationProfilingMode(int allocMode, int samplingPeriod);

    public static native void setCpuProfilingMode(int cpuMode, boolean sampling, boolean timestamp);

    public static native void startMonitorProfiling();

    public static native void stopMonitorProfiling();

    public static native void startThreadProfiling();

    public static native void stopThreadProfiling();

    public static native void startTelemetry();

    public static native void stopTelemetry();

    public static native void startExceptionProfiling();

    public static native void stopExceptionProfiling();

    public static native long[] getProcessCpuTimeSplitNs();

    public static native long getProcessCpuTimeNs();

    public static native long getProcessMemoryUsage();

    public static native long getProcessPhysicalMemoryUsage();

    /**
     * @return ms
     */
    public static native long getUptimeMs();

    /**
     * @return nanoseconds since process started
     */
    public static native long getUptimeNs();

    public static native long getTimeNsForTracing();

    /**
     * Converts the tracing clock from nanoseconds with TimeConstants.nsToMs. It shares
     * getTimeNsForTracing's origin and differs only in unit.
     */
    public static long getTimeMsForTracing() {
        return TimeConstants.nsToMs(getTimeNsForTracing());
    }

    public static native void setRuntimeProperties(long startTimeMs,
                                                   long uptimeMs,
                                                   @NotNull String bootClassPath,
                                                   @NotNull String jvmArgs);

    public static native void addGcName(@NotNull String gcName);

    public static native void setJvmProperty(@NotNull final String name, @Nullable final String value);

    public static native void storeTelemetryRecord();

    public static native void addSnapshotInfo(@NotNull String snapshotPath, int snapshotFormat, int cause);

    public static native void advanceGeneration(final String generationName);

    public static native int getPid();

    /**
     * The probe methods are the only static synchronized members here, so they lock
     * AgentNatives.class and run one at a time. The other natives take no Java lock.
     */
    @Nullable
    public static synchronized native String registerProbesByName(final String[] probeParamsForNative);

    @Nullable
    public static synchronized native String registerProbesByBytecode(final byte[][] probeNamesAndClasses,
                                                                      final boolean appendToBootstrapCL,
                                                                      final boolean retransformOldClasses);

    public static synchronized native void unregisterProbes(String[] probeNames);

    public static synchronized native void addProbePath(String path);

    public static synchronized native String setProbeActivityModes(final String[] probeNames, final int[] states);

    @NotNull
    public static synchronized native String[] getProbes(final int mode);

    public static synchronized native boolean isProbeOn(String probeName);

    public static native void messageToLogFile(@Nullable String text);

    public static native void messageToStdout(@Nullable String text);

    public static native void messageToStderr(@Nullable String text);

    public static native void message(String summary, @Nullable String details);

    public static native void messageToTable(@NotNull String tableName, @NotNull String key, @NotNull String value);

    /**
     * Performs Garbage Collection if JVMTI allows, falls back to System.gc()
     */
    public static void forceGc() {
        // System.gc() is only a request to the JVM, so the fallback may collect nothing.
        if (!forceGarbageCollectionJvmti()) {
            System.gc();
        }
    }

    public static native boolean forceGarbageCollectionJvmti();

    @NotNull
    public static native byte[] patchTemplateClass(String[] macroAndValuePairs);

    @Nullable
    public static native String validateMethodPattern(String pattern);

    public static native void onUncaughtException();

    public static native void throwException(Class<?> aClass);

    /**
     * getFieldId and getMethodId return long ids that are passed as fieldId or methodId to the
     * accessors and call methods below. Both declare Throwable, so callers must catch it.
     */
    public static native long getFieldId(@NotNull Class<?> aClass, @NotNull String name, @NotNull String signature, boolean isStatic) throws Throwable;

    @Nullable
    public static native Object getFieldObjectValue(@Nullable Class<?> aClass, @Nullable Object instance, long fieldId) throws Exception;

    public static native void setFieldObjectValue(@Nullable Class<?> aClass, @Nullable Object instance, long fieldId, @Nullable Object object) throws Exception;

    /**
     * Returns a long for any primitive field, so the caller must narrow it to the field's real
     * type.
     */
    public static native long getFieldPrimValue(@Nullable Class<?> aClass, @Nullable Object instance, long fieldId, int type) throws Exception;

    public static native long getMethodId(@NotNull Class<?> aClass, @NotNull String name, @NotNull String signature, boolean isStatic) throws Throwable;

    public static native Object callObjectMethod(@Nullable Class<?> aClass, @Nullable Object instance, long methodId, long argsAddress, @NotNull Object[] objectArray, @Nullable long[] primArrayWrapper) throws Exception;

    /**
     * Returns a long even for void methods, so the value is meaningful only when a primitive is
     * returned.
     */
    public static native long callPrimOrVoidMethod(@Nullable Class<?> aClass, @Nullable Object instance, long methodId, long argsAddress, int jvmtiTypeChar, @NotNull Object[] objectArray, @Nullable long[] primArrayWrapper) throws Exception;

    @Nullable
    public static native Class<?> findLoadedClass(final String name);

    public static native boolean shouldSkipThread();

    @NotNull
    public static native String[] getCommandLine();

    @NotNull
    public static native String[] getYmEnvKeysAndValues();

    public static native boolean withGcPauseCounter();

    public static native int teleSampleThresholdMs();

    public static native int getProcessId(long processHandle);

    static native void excludeThreadFromAsyncSampling();

    public static native void setJavaToolOptions(final boolean enable);

    public static native void setEnv(@NotNull final String name, @NotNull final String value);

    @NotNull
    public static native String getEnv(@NotNull final String name);

    @NotNull
    public static native String getHostName();

    @NotNull
    public static native String getHostId();

    public static native long getSystemCpuTimeNs();

    public static native void debugTakeLock();

    public static native byte[] addStringRecord(@NotNull final String value);

    public static native void onDeadlockedThread(final long threadId, final long lockOwnerId, @Nullable final String lockName, final int lockCategory, final long lockOwnerHashCode);

    /**
     * Formats the text together with the throwable via LogUtil.formatMessage, then passes the
     * single string to the native one-argument overload.
     */
    public static void messageToLogFile(@NotNull final String text, @NotNull final Throwable throwable) {
        messageToLogFile(LogUtil.formatMessage(text, throwable));
    }

    /**
     * Adds the "warning: " prefix before handing the text to the native log method.
     */
    public static void warningToLogFile(@NotNull final String text) {
        messageToLogFile("warning: " + text);
    }

    public static void warningToLogFile(@NotNull final String text, @NotNull final Throwable throwable) {
        messageToLogFile("warning: " + text, throwable);
    }

    /**
     * Returns the unprefixed text so a caller can log and return the message in one expression, as
     * JfrSupport.startJfr does.
     */
    @NotNull
    public static String errorToLogFile(@NotNull final String text) {
        messageToLogFile("error: " + text);
        return text;
    }

    @NotNull
    public static String errorToLogFile(@NotNull final String text, @NotNull final Throwable throwable) {
        messageToLogFile("error: " + text, throwable);
        return text;
    }

    /**
     * registerTelemetryCounter returns an int id. The absolute and call counter methods below take
     * an int counterId.
     */
    public static native int registerTelemetryCounter(@NotNull final String guid, @NotNull final String[] path, @NotNull final String[] tags);

    public static native void setAbsoluteCounterDefinition(final int counterId, final int unit, final int type);

    public static native void setAbsoluteCounterValue(final int counterId, final long value);

    public static native void setCallCounterDefinition(final int counterId);

    public static native void setCallCounterValue(final int counterId,
                                                  @Nullable final String maxCallDetail,
                                                  final long count,
                                                  final long maxDurationNs,
                                                  final int sumDurationNano,
                                                  final long sumDurationSeconds);

    public static native void setMemoryPoolDefinition(final int memoryPoolId, @NotNull final String name, final boolean heap);

    public static native void setMemoryPoolCounterValue(final int memoryPoolId,
                                                        final long used,
                                                        final long committed,
                                                        final long init,
                                                        final long max);

    public static native void setResourceCounterDefinition(final int resourceId);

    public static native void setResourceCounterValue(final int resourceId,
                                                      final long openCount,
                                                      final long closeCount,
                                                      final long recentClosedMaxAgeNs,
                                                      final long remainOpenedAvgAgeNs,
                                                      final long remainOpenedMaxAgeNs,
                                                      final int closedAgeSumNano,
                                                      final long closedAgeSumSeconds,
                                                      @Nullable final String recentClosedMaxAgeDetail,
                                                      @Nullable final String remainOpenedMaxAgeDetail);

}
