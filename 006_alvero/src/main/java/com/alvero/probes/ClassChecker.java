/*
 * Tests whether an object's class is assignable to any of up to 31 named types, returning a
 * bitmask with bit i set when the type at index i matches. Names are resolved lazily through the
 * checked class's own loader. Each class's mask is cached in a copy-on-write weak map, so repeated
 * checks avoid reflection.
 */
package com.alvero.probes;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.WeakHashMap;

public class ClassChecker {
    @NotNull
    private final String[] myClassNames;

    private volatile WeakHashMap<Class<?>, Integer> myClassMaskCache;

    public ClassChecker(@NotNull String... classNames) {
        if (classNames == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            myClassMaskCache = new WeakHashMap<>();

            // With at most 31 names the highest bit used is bit 30, so the mask stays a
            // non-negative int.
            Asserts.requireFalse(classNames.length > 31, "Too many class names specified - cannot map to int mask");
            myClassNames = Asserts.requireNotEmpty(classNames);
        }
    }

    public int getMask(@Nullable Object object) {
        return (object == null) ? 0 : getMaskImpl(object.getClass());
    }

    public boolean isAssignableFrom(@NotNull Class<?> aClass) {
        if (aClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            return getMaskImpl(aClass) != 0;
        }
    }

    public boolean accepts(@NotNull Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            return getMask(object) != 0;
        }
    }

    public boolean rejects(@NotNull Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            return !accepts(object);
        }
    }

    private int getMaskImpl(@NotNull Class<?> aClass) {
        if (aClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        var cached = myClassMaskCache.get(aClass);
        if (cached != null) {
            return cached;
        }

        int mask = 0;
        for (int i = 0; i < myClassNames.length; i++) {
            var className = myClassNames[i];
            try {
                // initialize is false, so no static initializers run. A name that cannot be
                // resolved from this loader throws and leaves its bit clear. For example, names
                // java.util.List and java.util.Map checked against ArrayList give mask 1.
                var classForName = Class.forName(className, false, aClass.getClassLoader());
                if (classForName.isAssignableFrom(aClass)) {
                    mask |= 1 << i;
                }
            } catch (Throwable ignore) {
            }
        }
        // A new map is built and swapped into the volatile field, so lookups read the map without
        // locking. Two threads may compute the same class at once; the later put stores the same
        // mask.
        synchronized (this) {
            var newMapInstance = new WeakHashMap<>(myClassMaskCache);
            newMapInstance.put(aClass, mask);
            myClassMaskCache = newMapInstance;
        }

        return mask;
    }
}
