/*
 * Writes strings into one agent event table column, skipping ignored rows; type ID 2 matches
 * Table's built-in exception_str column.
 */
package com.alvero.probes;

import com.alvero.runtime.AgentNatives;

public final class StringColumn extends Column {
  public StringColumn(String name) {
    super(name);
  }

  public void setValue(int rowIndex, String value) {
    if (Table.shouldIgnoreRow(rowIndex)) return;

    checkTable();
    AgentNatives.setEventTableStringColumn(myTableIndex, rowIndex, myIndex, value);
  }

  @Override
  int getTypeID() {
    return 2;
  }
}
