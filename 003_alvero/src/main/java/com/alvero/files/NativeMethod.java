/*
 * Supplies ReflectiveInvoker's method-id lookup and call hooks by forwarding each one to Natives
 * with its arguments unchanged. Null checks on the non-null parameters run before forwarding, so a
 * missing argument fails with an IllegalArgumentException naming its position rather than reaching
 * Natives.
 */
package com.alvero.files;

import com.alvero.Natives;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NativeMethod extends ReflectiveInvoker {
    public NativeMethod(@NotNull Class<?> clazz, @NotNull String methodName, @NotNull Class<?>... parameterTypes) throws Exception {
        // The superclass constructor runs before these checks, so whatever it does with the
        // arguments happens before they are validated here.
        super(clazz, methodName, parameterTypes);
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (methodName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (parameterTypes == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
    }

    @Override
    protected long getMethodIdImpl(@NotNull Class<?> clazz, @NotNull String methodName, @NotNull String signature, boolean isStatic) {
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (methodName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (signature == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // The signature string is passed through as given, and the returned long id goes back to
        // ReflectiveInvoker.
        return Natives.getMethodId(clazz, methodName, signature, isStatic);
    }

    @Override
    protected Object callObjectMethodImpl(@Nullable Class<?> clazz, @Nullable Object object, long handleOfClass, long handleOfMethod, @NotNull Object[] args, @Nullable long[] paramHandles) {
        if (args == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        return Natives.callObjectMethod(clazz, object, handleOfClass, handleOfMethod, args, paramHandles);
    }

    @Override
    protected long callPrimOrVoidMethodImpl(@Nullable Class<?> clazz, @Nullable Object object, long handleOfClass, long handleOfMethod, int returnType, @NotNull Object[] args, @Nullable long[] paramHandles) {
        if (args == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        }
        return Natives.callPrimOrVoidMethod(clazz, object, handleOfClass, handleOfMethod, returnType, args, paramHandles);
    }
}
