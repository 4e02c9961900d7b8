package com.alvero.probes;

import java.util.WeakHashMap;

/**
 * Map from an object of the profiled application to probe data, holding the key weakly so that the
 * entry goes away with the object. Not synchronized: callers lock on the map.
 */
public final class WeakKeyMap<K, V> extends WeakHashMap<K, V> {
}
