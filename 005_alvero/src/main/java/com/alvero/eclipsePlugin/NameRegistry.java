package com.alvero.eclipsePlugin;

import com.alvero.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * This class keeps track of tree nodes identities so that nodes can be
 * looked up by name.
 *
 * @param <T> node type
 */
public final class NameRegistry<T> {
    /**
     * The null key stands for the root. HashMap allows a null key.
     */
    private final HashMap<T,String> primaryNames = new HashMap<T, String>();
    private final HashMap<T,String> secondaryNames = new HashMap<T, String>();
    private final HashMap<T,Integer> childCounts = new HashMap<T, Integer>();
    private int fallbackCounter;

    /**
     * Creates a naming registry capable of creating unique identifiers relative
     * to a/some initial root(s). The nodes for which the names will be computed
     * are yet to be added.
     *
     * Any two nodes having a common root can be compared by name.
     *
     * @param rootName a common root.
     */
    public NameRegistry(final String rootName) {
        primaryNames.put(null, rootName);
        secondaryNames.put(null, rootName);
    }

    /**
     * Adds a named node.
     *
     * @param parent parent node.
     * @param child child node.
     * @param name child's name.
     */
    public void addNamed(final T parent, final T child, final String name) {
        // The parent must be registered already. Otherwise the prefix becomes the string "null".
        // Named children do not use up indexes.
        primaryNames.put(child, primaryNames.get(parent) + "$" + name);
        secondaryNames.put(child, secondaryNames.get(parent) + "$" + name);
    }

    /**
     * Adds a node (compute an index encoded name, it will consist of the
     * initial root and an index relative to the parent).
     *
     * @param parent parent node.
     * @param child child node.
     */
    public void addIndexed(final T parent, final T child) {
        final Integer i = childCounts.get(parent);
        // Indexes are per parent and start at 1.
        final int index = i != null ? i + 1 : 1;
        primaryNames.put(child, primaryNames.get(parent) + "$" + index);
        childCounts.put(parent, index);
        // The secondary name ignores the parent and uses one counter shared by the whole registry.
        // With root "R", a first child a of the root gets "R$1" for both names; then a child b of
        // a gets primary "R$1$1" and secondary "R$2".
        secondaryNames.put(child, secondaryNames.get(null) + "$" + ++fallbackCounter);
    }

    /**
     * Looks up a node by its name.
     *
     * @param name a node name.
     * @return a node which came with the name or null if it wasn't found.
     */
    public T lookup(final String name) {
        // Primary names are tried first, then secondary. The root's name resolves to its null key,
        // which cannot be told apart from not found.
        final T primaryResult = searchMap(primaryNames, name);
        return primaryResult != null ? primaryResult : searchMap(secondaryNames, name);
    }

    @Nullable
    private T searchMap(final HashMap<T, String> map, final String name) {
        // Linear scan. If several nodes share a name, which one is returned depends on HashMap
        // iteration order. A null name throws NullPointerException.
        for (final Map.Entry<T, String> entry : map.entrySet()) {
            if (name.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
