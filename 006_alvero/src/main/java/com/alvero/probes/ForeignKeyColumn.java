package com.alvero.probes;

import com.alvero.runtime.AgentNatives;

/**
 * Column which stores value of primary key of foreign table.
 */
public final class ForeignKeyColumn extends Column {
    /**
     * @param table Foreign table
     */
    public ForeignKeyColumn(Table table) {
        // The column name is the foreign table's index, e.g. index 3 gives "3".
        super(Integer.toString(table.getIndex()));
    }

    /**
     * @param rowIndex        Row to which value should be added
     * @param foreignRowIndex Row index in the foreign table
     */
    public void setValue(int rowIndex, int foreignRowIndex) {
        if (Table.shouldIgnoreRow(rowIndex)) {
            return;
        }
        checkTable();
        AgentNatives.setEventTableInt32Column(myTableIndex, rowIndex, myIndex, foreignRowIndex);
    }

    @Override
    int getTypeID() {
        return 3;
    }
}
