/*
 * Wraps a native map from Java objects to int row indexes, identified by myMapID. remove stores 0,
 * and putFirst succeeds only when the native call reports 0 as the prior value.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

/**
 * <b>{@link ObjectRowIndexMap} Class</b>
 * <br> Map of java object
 */
public final class ObjectRowIndexMap<Key> {
  private final long myMapID;

  public ObjectRowIndexMap() {
    myMapID = AgentNatives.createObjectMap();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The native map is released only when this wrapper is finalized, so each instance owns its
    // own map.
    AgentNatives.deleteObjectMap(myMapID);
  }

  public int put(@NotNull Key object, int rowIndex) {
    return AgentNatives.objectMapPut(myMapID, object, rowIndex, false, 0);
  }

  public boolean putAtomic(@NotNull Key object, int newRowIndex, int expectedRowIndex) {
    int oldValue = AgentNatives.objectMapPut(myMapID, object, newRowIndex, true, expectedRowIndex);
    // Success means the native call returned the expected value; for example, putAtomic(o, 7, 3)
    // is true only if it reports 3.
    return oldValue == expectedRowIndex;
  }

  public boolean putFirst(@NotNull Key object, int rowIndex) {
    return putAtomic(object, rowIndex, 0);
  }

  public int get(@NotNull Key object) {
    return AgentNatives.objectMapGet(myMapID, object);
  }

  public boolean containsKey(@NotNull Key object) {
    return !Table.shouldIgnoreRow(get(object));
  }

  public int remove(@NotNull Key object) {
    return put(object, 0);
  }
}
