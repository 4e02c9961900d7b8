/*
 * Object set built on ObjectRowIndexMap that stores -1 as its membership mark. contains is true
 * only for that exact value, and addFirst succeeds only when the native call reports 0 beforehand.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;

/**
 * <b>{@link ObjectSet} Class</b>
 * <br> Java set of object
 */
public final class ObjectSet<Key> {
  private static final int CONTAINS_VALUE = -1;

  private final ObjectRowIndexMap<Key> myMap;

  public ObjectSet() {
    myMap = new ObjectRowIndexMap<Key>();
  }

  public void add(@NotNull Key object) {
    myMap.put(object, CONTAINS_VALUE);
  }

  public boolean addFirst(@NotNull Key object) {
    return myMap.putFirst(object, CONTAINS_VALUE);
  }

  public boolean contains(@NotNull Key object) {
    return myMap.get(object) == CONTAINS_VALUE;
  }
}
