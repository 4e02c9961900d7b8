/*
 * Null-tolerant reflective accessors for receivers typed Object: each helper returns null for a
 * null receiver and otherwise calls one getter by name through ReflectionUtil, casting the result
 * to the expected type. Only optionalOrElse passes an argument, selecting its method by a JVM
 * descriptor. Because results are cast, a getter returning some other type fails with
 * ClassCastException inside the helper rather than in the caller.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.Nullable;
import com.alvero.probes.ReflectionUtil;

import java.util.Set;

public final class ProbeReflectionHelper {
    @Nullable
    public static Object optionalOrElse(@Nullable Object thiz, @Nullable Object other) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod1(thiz.getClass(), thiz, "orElse:(Ljava/lang/Object;)Ljava/lang/Object;", other, null);
    }

    @Nullable
    public static String methodSourceGetClassName(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (String) ReflectionUtil.callMethod0(thiz, "getClassName");
    }

    @Nullable
    public static String methodSourceGetMethodName(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (String) ReflectionUtil.callMethod0(thiz, "getMethodName");
    }

    @Nullable
    public static Set<?> testDescriptorGetChildren(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (Set<?>) ReflectionUtil.callMethod0(thiz, "getChildren");
    }

    @Nullable
    public static Object testDescriptorGetSource(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getSource");
    }

    @Nullable
    public static Object testDescriptorGetType(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getType");
    }

    @Nullable
    public static Object testDescriptorGetUniqueId(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getUniqueId");
    }

    @Nullable
    public static Object testExecutionResultGetStatus(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getStatus");
    }

    @Nullable
    public static Object testExecutionResultGetThrowable(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getThrowable");
    }

    @Nullable
    public static Object uniqueIdGetEngineId(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getEngineId");
    }

    @Nullable
    public static String abstractTaskGetPath(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (String) ReflectionUtil.callMethod0(thiz, "getPath");
    }

    @Nullable
    public static Throwable taskStateInternalGetFailure(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (Throwable) ReflectionUtil.callMethod0(thiz, "getFailure");
    }

    @Nullable
    public static String taskStateInternalGetSkipMessage(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (String) ReflectionUtil.callMethod0(thiz, "getSkipMessage");
    }

    @Nullable
    public static String iTestNGMethodGetMethodName(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (String) ReflectionUtil.callMethod0(thiz, "getMethodName");
    }

    @Nullable
    public static Class<?> iTestNGMethodGetRealClass(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (Class<?>) ReflectionUtil.callMethod0(thiz, "getRealClass");
    }

    @Nullable
    public static Object iTestResultGetMethod(@Nullable Object thiz) {
        if (thiz == null) return null;
        return ReflectionUtil.callMethod0(thiz, "getMethod");
    }

    @Nullable
    public static Integer iTestResultGetStatus(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (Integer) ReflectionUtil.callMethod0(thiz, "getStatus");
    }

    @Nullable
    public static Throwable iTestResultGetThrowable(@Nullable Object thiz) {
        if (thiz == null) return null;
        return (Throwable) ReflectionUtil.callMethod0(thiz, "getThrowable");
    }
}
