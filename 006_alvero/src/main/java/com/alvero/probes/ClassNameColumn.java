/*
 * Writes a class's name as a string cell through the native agent. It skips rows that Table marks
 * as ignored before checking that the column is attached. Its type ID is 4.
 */
package com.alvero.probes;

import com.alvero.runtime.AgentNatives;

/**
 * Store class name (instead of class reference).
 */
public final class ClassNameColumn extends Column {
    public ClassNameColumn(String name) {
        super(name);
    }

    public void setValue(int rowIndex, Class<?> value) {
        if (Table.shouldIgnoreRow(rowIndex)) {
            return;
        }
        checkTable();
        AgentNatives.setEventTableStringColumn(myTableIndex, rowIndex, myIndex, value.getName());
    }

    @Override
    int getTypeID() {
        return 4;
    }
}
