package com.alvero.probes;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

/**
 * <b>{@link ObjectColumn} Class</b>
 * <br> Column with object id (persistent object id)
 */
public final class ObjectColumn<T> extends Column {
  /**
   * Creates new columns with specific name as parameter
   *
   * @param label of column
   */
  public ObjectColumn(final String label) {
    super(label);
  }

  /**
   * Set value of column
   *
   * @param currentRow row where you need set value
   * @param value      what you need set
   */
  public void setValue(final int currentRow, @Nullable final T value) {
    if (Table.shouldIgnoreRow(currentRow)) return;
    checkTable();
    // A null value is stored as object id 0.
    AgentNatives.setEventTableLongColumn(myTableIndex, currentRow, myIndex, (value == null) ? 0 : AgentNatives.objectGetId(value));
  }

  @Override
  int getTypeID() {
    // Type id 5 marks object columns; the stored long is a persistent object id.
    return 5;
  }
}
