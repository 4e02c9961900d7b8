/*
 * Finds the address of a running profiler agent by reading a static field of a runtime class,
 * loaded through the system class loader, by reflection. getAgentAddress retries the lookup every
 * 50 ms until maxTimeoutMs has passed, then throws IllegalStateException.
 */
package com.alvero.controller;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Stopwatch;
import com.alvero.util.Util;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

public class SelfProfilingUtil {

    @NotNull
    public static InetSocketAddress getAgentAddress(final int maxTimeoutMs) {
        Stopwatch w = new Stopwatch();
        while (w.ms() < maxTimeoutMs) {
            InetSocketAddress addr = getAgentAddressFromCoreReflectImpl();
            if (addr != null) {
                return addr;
            }
            Util.sleep(50L);
        }
        throw new IllegalStateException("To profile application, you should run it with the profiler agent");
    }

    @Nullable
    private static InetSocketAddress getAgentAddressFromCoreReflectImpl() {
        try {
            ClassLoader appLoader = ClassLoader.getSystemClassLoader();
            Class<?> coreClass = appLoader.loadClass("com.alvero.runtime.Core");
            Field agentAddrField = coreClass.getDeclaredField("ourAgentAddress");
            return (InetSocketAddress) agentAddrField.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

}
