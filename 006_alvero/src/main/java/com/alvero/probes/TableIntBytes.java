/*
 * Child table of a registry's resource table with one int Bytes column; the constructor builds the
 * native table at once, so column errors surface there.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;

public class TableIntBytes extends Table {
  private final IntColumn myColumn = new IntColumn("Bytes");

  public TableIntBytes(@NotNull ResourceRegistry<?, ?> resourceRegistry, @NotNull String tableName, long mask) {
    super(resourceRegistry.getResourceTable(), tableName, mask);

    getIndex(); // build table
  }

  public final void setBytes(int row, int bytes) {
    myColumn.setValueIfPositive(row, bytes);
  }
}
