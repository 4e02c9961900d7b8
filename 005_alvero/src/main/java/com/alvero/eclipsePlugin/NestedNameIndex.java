/*
 * Gives every element of a tree of nested types two names and finds an element by either one. Full
 * names number anonymous types separately under each enclosing element, while scoped names number
 * all of them with one running counter placed directly under the root. The null key stands for the
 * root, and each new name is built from the parent's stored name, so parents must be added before
 * their children. find tries full names first, then scoped names.
 */
package com.alvero.eclipsePlugin;

import com.alvero.checks.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class NestedNameIndex<T> {
    private final HashMap<T, String> fullNames = new HashMap<T, String>();
    private final HashMap<T, String> scopedNames = new HashMap<T, String>();
    private final HashMap<T, Integer> childCounts = new HashMap<T, Integer>();
    private int anonymousCounter;

    public NestedNameIndex(String rootName) {
        // HashMap accepts a null key, which marks the root.
        fullNames.put(null, rootName);
        scopedNames.put(null, rootName);
    }

    public void addNamed(T parent, T current, String elementName) {
        fullNames.put(current, fullNames.get(parent) + "$" + elementName);
        scopedNames.put(current, scopedNames.get(parent) + "$" + elementName);
    }

    public void addAnonymous(T parent, T current) {
        Integer index = childCounts.get(parent);
        int n = index != null ? index + 1 : 1;
        fullNames.put(current, fullNames.get(parent) + "$" + n);
        childCounts.put(parent, n);

        // With root "Outer", the first anonymous type inside Outer$Inner gets full name
        // "Outer$Inner$1" and scoped name "Outer$1", provided it is the first anonymous type added
        // overall.
        scopedNames.put(current, scopedNames.get(null) + "$" + ++anonymousCounter);
    }

    public T find(String name) {
        T result = findByName(fullNames, name);
        if (result != null) {
            return result;
        }
        return findByName(scopedNames, name);
    }

    @Nullable
    private T findByName(HashMap<T, String> map, String name) {
        // A linear scan over all entries; null is returned when no name matches.
        for (Map.Entry<T, String> e : map.entrySet()) {
            if (name.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
