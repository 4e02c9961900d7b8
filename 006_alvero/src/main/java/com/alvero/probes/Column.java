package com.alvero.probes;

/**
 * A column in table. Call {@code setValue(int, Object)} (where {@code int} and {@code Object} are types of column value) to modify value of single cell.
 */
public abstract class Column {
    private final String myName;

    int myTableIndex;

    int myIndex;

    protected Column(String name) {
        myName = name;
    }

    public final String getName() {
        return myName;
    }

    final void assignToTable(int tableIndex, int columnIndex) {
        // A table index of 0 means unattached, so valid table indexes start at 1.
        if (myTableIndex != 0) {
            throw new RuntimeException("Cannot add column instance to several tables");
        }
        myTableIndex = tableIndex;
        myIndex = columnIndex;
    }

    abstract int getTypeID();

    protected final void checkTable() {
        // Rejects writes before the column has been attached to a table.
        if (myTableIndex == 0) {
            throw new RuntimeException("Column " + myName +
                    " is not attached to a table; ensure that (a) column is assigned to a field of Table class and" +
                    " (b) you have called Table.createRow() method at least once");
        }
    }
}
