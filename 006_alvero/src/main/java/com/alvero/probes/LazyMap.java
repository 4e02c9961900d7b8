package com.alvero.probes;

import com.alvero.asserts.NotNull;

/*
 * This map optimizes creation of complex objects. Values are lazily instantiated during {@link #get(Object)}.
 */
public abstract class LazyMap<K, V> {
  private final WeakKeyMap<K, V> myObject2Value;

  public LazyMap() {
    myObject2Value = new WeakKeyMap<K, V>();
  }

  @NotNull
  protected abstract V calculateValue(@NotNull K key);

  @NotNull
  public V get(@NotNull final K key) {
    V value;
    // Lookup locks on this, but put locks on the map. Two threads can both miss and compute, and
    // the later put wins.
    synchronized (this) {
      value = myObject2Value.get(key);
    }
    if (value == null) {
      // calculateValue runs outside any lock, so it may run more than once for the same key.
      value = calculateValue(key);
      synchronized (myObject2Value) {
        myObject2Value.put(key, value);
      }
    }
    return value;
  }
}
