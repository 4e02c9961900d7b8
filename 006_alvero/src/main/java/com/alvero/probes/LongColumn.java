/*
 * Writes long values into a native event-table cell and skips rows the table ignores;
 * setValueIfPositive drops zero and negative values, so those cells are left unwritten.
 */
package com.alvero.probes;

import com.alvero.runtime.AgentNatives;

public final class LongColumn extends Column {
  public LongColumn(final String label) {
    super(label);
  }

  public void setValue(final int currentRow, final long value) {
    if (Table.shouldIgnoreRow(currentRow)) return;
    checkTable();
    AgentNatives.setEventTableLongColumn(myTableIndex, currentRow, myIndex, value);
  }

  public void setValueIfPositive(final int currentRow, final long value) {
    if (value > 0) {
      setValue(currentRow, value);
    }
  }

  @Override
  int getTypeID() {
    return 1;
  }
}
