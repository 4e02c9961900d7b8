/*
 * Child table of a registry's resource table with one long Bytes column; the constructor builds
 * the native table at once, so column errors surface there.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;

public class TableLongBytes extends Table {
  private final LongColumn myColumn = new LongColumn("Bytes");

  public TableLongBytes(@NotNull ResourceRegistry<?, ?> resourceRegistry, @NotNull String tableName, long mask) {
    super(resourceRegistry.getResourceTable(), tableName, mask);

    getIndex(); // build table
  }

  public final void setBytes(int row, long bytes) {
    myColumn.setValueIfPositive(row, bytes);
  }
}
