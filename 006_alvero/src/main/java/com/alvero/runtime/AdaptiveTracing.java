/*
 * Keeps a bit set of excluded method indices, 32 per int. setupTracing must run first to allocate
 * or zero the array, because the other methods read it without a null check.
 * excludeByAdaptiveTracing sets bits while holding the array's lock, and isExcluded reads them
 * without one.
 */
package com.alvero.runtime;

public class AdaptiveTracing {

    static final int ADAPTIVE_TRACING_CACHE_CAPACITY = 8000000;
    static final int[] ADAPTIVE_TRACING_SHOULD_SKIP_EXIT_CALLBACK = new int[0];

    private static int[] ourExcludedMethods;

    static boolean isExcluded(final int methodIndex) {
        if (methodIndex < 0) {
            return false;
        }
        final int[] marker = ourExcludedMethods;
        // The word and bit come from the index: 70 maps to word 70>>5 = 2 and bit 70&31 = 6. With
        // 250000 words, indices from 8000000 up are never marked.
        final int index = methodIndex >> 5;
        if (index >= marker.length) {
            return false;
        }
        return (marker[index] & (1 << (methodIndex & 31))) != 0;
    }

    static void excludeByAdaptiveTracing(final int methodIndex) {
        final int[] marker = ourExcludedMethods;
        synchronized (marker) {
            if ((methodIndex >> 5) >= marker.length) {
                return;
            }
            marker[methodIndex >> 5] |= (1 << (methodIndex & 31));
        }
    }

    static void setupTracing() {
        final int[] marker = ourExcludedMethods;
        if (marker != null) {
            final int len = marker.length;
            for (int i = 0; i < len; i++) {
                marker[i] = 0;
            }
        } else {
            ourExcludedMethods = new int[ADAPTIVE_TRACING_CACHE_CAPACITY / 32];
        }
    }

}
