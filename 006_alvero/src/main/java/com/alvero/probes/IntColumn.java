package com.alvero.probes;

import com.alvero.runtime.AgentNatives;

/**
 * Column with {@code int} value(signed 32 bits).
 */
public final class IntColumn extends Column {
    public IntColumn(String name) {
        super(name);
    }

    /**
     * Set value of single column of table row.
     *
     * @param rowIndex Row to which value should be added
     * @param value    New value of the column
     */
    public void setValue(int rowIndex, int value) {
        if (Table.shouldIgnoreRow(rowIndex)) {
            return;
        }
        checkTable();
        AgentNatives.setEventTableInt32Column(myTableIndex, rowIndex, myIndex, value);
    }

    /**
     * Set value of single column of table row. Write the value only if it is positive.
     *
     * @param rowIndex Row to which value should be added
     * @param value    New value of the column
     */
    public void setValueIfPositive(int rowIndex, int value) {
        // Zero and negative values are left unwritten, so the cell keeps whatever it held before.
        if (value > 0) {
            setValue(rowIndex, value);
        }
    }

    @Override
    int getTypeID() {
        return 0;
    }
}
