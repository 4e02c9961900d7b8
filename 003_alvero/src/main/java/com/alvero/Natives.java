/*
 * Java side of a native library: static methods bound to native code for host and process queries,
 * marker lookups, long-handle storage, Windows registry access, elevation, and reflective field
 * and method calls. The static initializer loads the library through loadNativeLibrary before any
 * of these methods can run. A few plain Java methods wrap natives. They cache a result, prefer one
 * source over another, or check the shape of a returned array.
 */
package com.alvero;

import com.alvero.files.Architecture;
import com.alvero.util.UnexpectedValueException;
import com.alvero.platform2.AgentLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("HardcodedLineSeparator")
public final class Natives {
    /**
     * nativeLoaded has three states: null means no attempt yet, true a successful System.load,
     * false a failed one. The load is tried at most once. After a failure, every later call throws
     * a new RuntimeException without retrying. Only the first of those carries the original cause,
     * because t stays null when no attempt is made.
     */
    public static void loadNativeLibrary() {
        if (nativeLoaded != null && nativeLoaded) {
            return;
        }
        Throwable t = null;
        if (nativeLoaded == null) {
            try {
                //noinspection CallToSystemLoad
                System.load(AgentLocator.getDefaultAgentPath());
                nativeLoaded = true;
            } catch (Throwable e) {
                nativeLoaded = false;
                t = e;
            }
        }
        if (!nativeLoaded) {
            String msg = "Cannot load " + AgentLocator.getDefaultAgentPath() + '\n';
            msg += "If you are using the profiler API, make sure you add to the CLASSPATH" +
                    " the alvero.jar from entire AlveRo Java Profiler installation" +
                    " (<profiler directory>/lib/alvero.jar)," +
                    " but not a copy of alvero.jar placed to arbitrary directory.\n";
            throw new RuntimeException(msg, t);
        }
    }

    /**
     * Methods declared synchronized here lock on Natives.class, so calls to them are serialized
     * with each other but not with the unsynchronized natives.
     */
    @NotNull
    public static synchronized native String getHostId();

    @NotNull
    public static synchronized native String getHostName();

    public static synchronized native boolean matchHostId(String index, boolean showErrorMessage);

    @NotNull
    public static native String getEvalId();

    public static native int tryToken(@NotNull String token);

    private static native boolean is64BitMachineImpl();

    /**
     * Asks native code on the first call and keeps the answer in is64BitMachineCache; later calls
     * return the cached value.
     */
    public static boolean is64BitMachine() {
        if (is64BitMachineCache == null) {
            is64BitMachineCache = is64BitMachineImpl();
        }
        return is64BitMachineCache;
    }

    @SuppressWarnings("JavadocReference")
    @NotNull
    public static native String validateStartupOptions(@NotNull String commandLine);

    @NotNull
    private static native String getProcessCpuArchitectureImpl(int pid);

    /**
     * Converts the name string returned by native code into an Architecture through
     * Architecture.fromName.
     */
    @NotNull
    public static Architecture getProcessCpuArchitecture(int pid) {
        //noinspection ConstantConditions
        return Architecture.fromName(getProcessCpuArchitectureImpl(pid));
    }

    @Nullable
    public static native String getProcessOwner(int pid);

    public static native void createMutex();

    @Nullable
    public static synchronized native int[] getPidsFromMarker();

    public static synchronized native int getPortFromMarker(int pid);

    @NotNull
    public static synchronized native String getIpAddressFromMarker(int pid);

    @NotNull
    public static synchronized native String getAppNameFromMarker(int pid);

    @NotNull
    public static synchronized native String getAppNameByCommandLine(int pid);

    /**
     * Prefers the name recorded in the process marker. An empty string there means no such name,
     * and the name derived from the command line is returned instead.
     */
    @NotNull
    public static String getAppName(int pid) {
        String agentMarkerName = getAppNameFromMarker(pid);
        if (!agentMarkerName.isEmpty()) {
            return agentMarkerName;
        }

        return getAppNameByCommandLine(pid);
    }

    @NotNull
    public static synchronized native String getProcessPathByPid(int pid);

    @NotNull
    public static native String getCommandLineByPid(int pid);

    @NotNull
    public static native int[] getSpecialJavaPids();

    public static native boolean isLivePid(int pid);

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public static native String getPlatformTempDir();

    public static native int getPid();

    public static native void f0m(long p, @NotNull int[] data, int[] object_id, int[] klass_id);

    public static native void f0o(long p, @NotNull int[] valid_values_ids, int start_of_offsets,
                                  int length_of_offsets, int[] valid_offsets, int[] values_start);

    @SuppressWarnings("JavadocReference")
    public static native void f(long p, int[] children, int[] object_ids);

    @SuppressWarnings("JavadocReference")
    public static native void fStrong(long p, int[] children, int[] object_ids,
                                      int[] children_offsets, int start_of_value_ids, int unused);

    /**
     * Each storage accessor below takes a long handle first. The get*Impl forms read one entry
     * addressed by an int oid. The plural set* forms write parallel arrays together with an
     * explicit count argument.
     */
    public static native void deleteDatabaseImpl(long h);

    public static native String getStorageStatisticsImpl(long h);

    public static native long createStorage(int length_limit);

    public static native void deleteStorage(long state);

    public static native void setAllocatorImpl(long h, int index, int frame, int thread, long birthTimestamp);

    public static native int getGenerationImpl(long h, int index);

    public static native void setGenerations(long h, int[] objectIds,
                                             int[] generations, int objectIdsLength);

    public static native int getRefCountImpl(long h, int oid);

    public static native void setNewRefCount(long h, int oid, int newRefCount);

    public static native int getRefImpl(long h, int oid, int refId);

    public static native void setRefImpl(long h, int startOid, int refId, int endOid);

    public static native void setRefs(long h, int[] startObjectIds,
                                      int[] refIds,
                                      int[] endObjectIds,
                                      int data_length);

    public static native long getPrimitiveDataPositionImpl(long h, int oid);

    public static native void setPrimitiveDataPositions(long h, int[] object_ids,
                                                        long[] positions,
                                                        int data_length);

    public static native long getOIDImpl(long h, int oid);

    public static native void setOIDs(long h, int[] object_ids, long[] oids,
                                      int data_length);

    public static native int getCrc32(long h, int oid);

    @SuppressWarnings("unused")
    public static native void setCrc32(long h, int[] objectIds, int[] crc32,
                                       int data_length);

    public static native int getAllocatorFrameImpl(long h, int oid);

    public static native int getAllocatorThreadImpl(long h, int oid);

    public static native long getAllocatorTimestampMs(long h, int oid);

    public static native int getArrayLengthImpl(long h, int oid);

    public static native void setArrayLengths(long h, int[] object_ids, int[] array_lengths,
                                              int arrays_data_length);

    public static native void computeDominatorsImpl(
            @NotNull String heapDumpFile, @NotNull String nativeHeapDumpFile, @NotNull String nativeHeapInfo,
            @NotNull Runnable progressListener, long h, int[] count_ref_object_ids, int[] ref_ids
    );

    public static native int getDominatorImpl(long h, int i);

    @SuppressWarnings("JavadocReference")
    public static native String validateMethodPattern(String pattern);

    /**
     * Every registry helper takes a wow64 flag; only the read also takes an int key, while writes,
     * key creation and value deletion take just the subkey path.
     */
    public static native String getWinRegStringValue(int key, String subKey, String valueName, boolean wow64);

    public static native void setWinRegStringValue(
            String subKey, String valueName, String valueData, boolean wow64
    );

    @SuppressWarnings("UnusedReturnValue")
    public static native int createWinRegKey(String subKey, boolean wow64);

    public static native void deleteWinRegValue(String subKey, String valueName, boolean wow64);

    public static native void messageToLogFile(String message);

    public static native byte[] retransformClass(String className, byte[] classBuffer);

    public static native boolean isAdministrator();

    @SuppressWarnings("JavadocReference")
    public static native boolean isWindowsArm();

    // The native result holds exactly one value when present
    @Nullable
    public static Integer runAsAdministrator(
            @NotNull String command, @NotNull String arguments, boolean waitForExit, boolean inheritStdinHandles
    ) {
        // Null from native code passes through as null. An array of any length other than one,
        // including an empty array, raises UnexpectedValueException carrying that length.
        // Otherwise the single element is boxed and returned.
        int[] ret = runAsAdministratorImpl(command, arguments, waitForExit, inheritStdinHandles);
        if (ret == null) {
            return null;
        }
        if (ret.length != 1) {
            throw new UnexpectedValueException(ret.length);
        }
        return ret[0];
    }

    @Nullable
    private static native int[] runAsAdministratorImpl(
            @NotNull String command, @NotNull String arguments, boolean waitForExit, boolean inheritStdinHandles
    );

    @NotNull
    public static native String getLogFilePath();

    @SuppressWarnings("unused")
    public static native long getOtherProcessCpuTimeNs(int pid);

    @SuppressWarnings("JavadocReference")
    public static native long getTimeNsForTracing();

    public static native long getSystemPhysicalMemorySize();

    @NotNull
    public static native String getPlatform();

    public static native int dc(
            @NotNull String part1, @NotNull String part2, @NotNull String part3, @NotNull String deps
    );

    public static native int getProcessID(long handle);

    @SuppressWarnings("unused")
    public static native int getXResolutionWindowsImpl();


    /**
     * getFieldId and getMethodId return long identifiers that the accessors and call methods below
     * take as fieldId and methodId. Primitive field values travel through a single long together
     * with an int valueType.
     */
    public static native long getFieldId(@NotNull Class<?> cls0, @NotNull String name,
                                         @NotNull String sig, boolean isStatic);

    @Nullable
    public static native Object getFieldObjectValue(@Nullable Class<?> cls0, @Nullable Object obj, long fieldId);

    public static native void setFieldObjectValue(@Nullable Class<?> cls0, @Nullable Object obj, long fieldId,
                                                  @Nullable Object objVal);

    public static native long getFieldPrimValue(@Nullable Class<?> cls0, @Nullable Object obj, long fieldId,
                                                int valueType);

    public static native void setFieldPrimValue(@Nullable Class<?> cls0, @Nullable Object obj, long fieldId,
                                                int valueType, long primValue);

    public static native long getMethodId(@NotNull Class<?> cls0, @NotNull String name, @NotNull String sig,
                                          boolean isStatic);

    public static native Object callObjectMethod(@Nullable Class<?> cls0, @Nullable Object obj, long methodId,
                                                 long argsRawBits, @NotNull Object[] argsObj,
                                                 @Nullable long[] outErrorMsgs);

    public static native long callPrimOrVoidMethod(@Nullable Class<?> cls, @Nullable Object obj, long methodId,
                                                   long argsRawBits, int flags, @NotNull Object[] argsObj,
                                                   @Nullable long[] outErrorMsgs);

    public static native long createDatabase();

    @NotNull
    public static native String dmapdcm(@NotNull byte[] data, boolean validate);

    public static native void satacdcm(@NotNull String config);

    public static native void sort(@NotNull long[] objects);

    @Nullable
    public static native String zstd(@NotNull String dict, @NotNull String data, int level);

    @Nullable
    public static native String unzstd(@NotNull String dict, @NotNull String data);


    /**
     * Three status levels with values rising from 1 to 3, in the order ok, warning, error.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_WARNING = 2;
    public static final int STATUS_ERROR = 3;

    private static Boolean nativeLoaded;

    static {
        // Runs during class initialization. If it throws, the JVM reports
        // ExceptionInInitializerError on the first use of Natives and NoClassDefFoundError on
        // later uses.
        loadNativeLibrary();
    }

    /**
     * Declared after the static block and without an initializer, so class initialization leaves
     * it null and the first is64BitMachine call fills it.
     */
    @Nullable
    private static Boolean is64BitMachineCache;
}
