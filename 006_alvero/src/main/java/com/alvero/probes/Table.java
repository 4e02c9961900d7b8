/*
 * Describes an agent event table whose user columns are the Column fields declared by the concrete
 * subclass, found by reflection. ensureCreated builds the native table lazily on first use. It
 * prepends built-in columns chosen by mask bits, sends a text description to the agent and then
 * gives each user column its table and position. A table made from a master table gets a
 * ForeignKeyColumn as its first user column. Row operations go to AgentNatives and do nothing for
 * ignored rows.
 */
package com.alvero.probes;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Table {
  public static final long LASTING_EVENTS           = 0x1;
  public static final long RECORD_THREAD            = 0x20;
  public static final long RECORD_STACK_TRACE       = 0x80;

  /**
   * Point events record thread and stack trace (0x20 | 0x80 = 0xA0); the lasting mask adds
   * LASTING_EVENTS, giving 0xA1.
   */
  public static final long MASK_FOR_POINT_EVENTS    =  0xA0;
  public static final long MASK_FOR_LASTING_EVENTS  =  0xA1;

  public static final int NO_ROW = 0;

  @NotNull
  final Class<?> myProbeClass;

  private final long myMask;
  private final String myName;
  /**
   * Native table index; 0 means not yet created, which ensureCreated checks before and inside the
   * lock.
   */
  private int myIndex;

  /**
   * Points at the master table's row; it is set by the master-table constructor or by a
   * ForeignKeyColumn field, and a table may have only one.
   */
  protected ForeignKeyColumn myFKColumn;

  public static boolean shouldIgnoreRow(int row) {
    return ProbeConstants.shouldIgnoreRow(row);
  }

  protected Table(@NotNull Class<?> probeClass, @NotNull String tableName, long mask) {
    this(probeClass, null, tableName, mask);
  }

  protected Table(@NotNull Table masterTable, @NotNull String tableName, long mask) {
    this(masterTable.myProbeClass, masterTable, tableName, mask);
  }

  private Table(@NotNull Class<?> probeClass, @Nullable Table masterTable, @NotNull String tableName, long mask) {
    myProbeClass = probeClass;
    if (masterTable != null) this.myFKColumn = new ForeignKeyColumn(masterTable);
    myMask = mask;
    myName = Asserts.requireNotEmpty(tableName);
  }

  private void ensureCreated() {
    if (myIndex != 0) return;
    synchronized (this) {
      if (myIndex != 0) return;

      Field[] fields = getClass().getDeclaredFields();

      // One extra slot leaves room for the constructor's foreign key column beside the declared
      // fields.
      Column[] columnsTmp = new Column[fields.length + 1];
      int ptr = 0;

      if (myFKColumn != null) {
        columnsTmp[ptr++] = myFKColumn;
      }

      for (Field field : fields) {
        if (!Column.class.isAssignableFrom(field.getType()))
          continue;

        CallStatus callStatus = new CallStatus();
        Column column = (Column)ReflectionUtil.getFieldValue(getClass(), this, field.getName(), callStatus);
        if (callStatus.failed()) {
          throw new RuntimeException(callStatus.toString());
        }
        if (column == null) {
          if (!acceptNullColumns())
            throw new RuntimeException("field must not be null: " + field.getName());
        } else {
          if ((field.getModifiers() & Modifier.STATIC) != 0) {
            throw new RuntimeException("column field must not be static: " + field.getName());
          }

          if (!(column instanceof IntColumn) &&
              !(column instanceof LongColumn) &&
              !(column instanceof StringColumn) &&
              !(column instanceof ClassNameColumn) &&
              !(column instanceof ObjectColumn) &&
              !(column instanceof ForeignKeyColumn)
              ) {
            throw new RuntimeException("unsupported column class: " + column.getClass() + ";"
                                       + " " + Column.class.getName() + " must not be subclassed by user");
          }

          // A ForeignKeyColumn field becomes the table's foreign key; also having one from the
          // constructor is an error.
          if (column instanceof ForeignKeyColumn) {
            if (myFKColumn != null) {
              throw new RuntimeException("table can have only one column of class " + column.getClass().getName());
            }
            myFKColumn = (ForeignKeyColumn)column;
          }

          columnsTmp[ptr++] = column;
        }
      }

      Column[] columns = new Column[ptr];
      System.arraycopy(columnsTmp, 0, columns, 0, ptr);

      ColumnNameArrayList addedColumns = new ColumnNameArrayList();
      StringBuilder columnsDescription = new StringBuilder();

      boolean lastingEvents = checkBit(myMask, LASTING_EVENTS);

      // Built-in columns come first. With MASK_FOR_LASTING_EVENTS they are uptime_ns,
      // uptime_ns.end, exception_str, thread and frame, so firstUserColumnIndex is 5. With mask 0
      // only uptime_ns is added and user columns start at 1.
      addColumn("uptime_ns", 1, addedColumns, columnsDescription);
      if (lastingEvents) {
        addColumn("uptime_ns.end", 1, addedColumns, columnsDescription);
        addColumn("exception_str", 2, addedColumns, columnsDescription);
      }

      if (checkBit(myMask, RECORD_THREAD)) {
        addColumn("thread", 0, addedColumns, columnsDescription);
      }

      if (checkBit(myMask, RECORD_STACK_TRACE)) {
        addColumn("frame", 0, addedColumns, columnsDescription);
      }

      int firstUserColumnIndex = addedColumns.getSize();

      for (Column column : columns) {
        addColumn(column.getName(), column.getTypeID(), addedColumns, columnsDescription);
      }

      // Description format: table name, total column count, then one name line and one type-ID
      // line per column.
      String tableDescription = myName + "\n"
                                + addedColumns.getSize() + "\n" +
                                columnsDescription;

      int tableIndex = AgentNatives.createEventTable(myProbeClass.getName(), tableDescription);
      if (tableIndex == -1)
        throw new RuntimeException("table creation failed");

      // User columns learn their table and position only after the agent accepts the table, offset
      // past the built-in columns.
      for (int i = 0, columnsLength = columns.length; i < columnsLength; i++) {
        Column column = columns[i];
        column.assignToTable(tableIndex, i + firstUserColumnIndex);
      }

      // Assigned last so the early-return check cannot pass before every column has its table.
      myIndex = tableIndex;
    }
  }

  protected boolean acceptNullColumns() {
    return false;
  }

  public final int createRow() {
    ensureCreated();
    return AgentNatives.createEventTableRow(myIndex);
  }

  /**
   * Creates a row linked to master row foreignKey. An ignored foreignKey yields NO_ROW without
   * creating a row, and a table lacking a foreign key column throws.
   */
  public final int createRow(int foreignKey) {
    ensureCreated();
    if (myFKColumn == null) throw new RuntimeException("cannot call createRow(int) for a table without " + ForeignKeyColumn.class.getName() + " column");
    if (shouldIgnoreRow(foreignKey)) {
      return Table.NO_ROW;
    }

    int row = createRow();
    myFKColumn.setValue(row, foreignKey);
    return row;
  }

  /**
   * Ends a lasting event, recording the exception as class name, colon and message, or null.
   */
  public final void closeRow(int row, @Nullable Throwable exception) {
    if (shouldIgnoreRow(row)) return;

    String exceptionStr;
    if (exception == null)
      exceptionStr = null;
    else
      exceptionStr = exception.getClass().getName() + ": " + exception.getMessage();

    ensureCreated();
    AgentNatives.closeEventTableRow(myIndex, row, false, exceptionStr);
  }

  /**
   * Same native call as closeRow but with the flag set to true, recording the exception in the
   * same text form.
   */
  public final void setEventTableRowException(int row, @Nullable Throwable exception) {
    if (shouldIgnoreRow(row)) return;

    String exceptionStr;
    if (exception == null)
      exceptionStr = null;
    else
      exceptionStr = exception.getClass().getName() + ": " + exception.getMessage();

    ensureCreated();
    AgentNatives.closeEventTableRow(myIndex, row, true, exceptionStr);
  }

  public final void setMinimumRecordedLastingEventTime(int wallTimeMs) {
    ensureCreated();
    AgentNatives.setMinimumRecordedLastingEventTime(myIndex, wallTimeMs);
  }

  private static void addColumn(String name, int columnType, ColumnNameArrayList addedColumns, StringBuilder columnsDescription) {
    addedColumns.add(name);
    columnsDescription.append(name);
    columnsDescription.append('\n');
    columnsDescription.append(columnType);
    columnsDescription.append('\n');
  }

  private static boolean checkBit(long value, long flag) {
    return (value & flag) != 0;
  }

  /**
   * Holds at most 128 names, built-ins included; a duplicate name, such as a user column named
   * uptime_ns, throws.
   */
  private static final class ColumnNameArrayList {
    private final String[] myArray = new String[128];
    private int mySize;

    public void add(String name) {
      for (int i = 0; i < mySize; i++) {
        if (name.equals(myArray[i])) {
          throw new RuntimeException("column with this name already exists: " + name);
        }
      }
      if (mySize == myArray.length)
        throw new RuntimeException("too many columns");
      myArray[mySize++] = name;
    }

    public int getSize() {
      return mySize;
    }
  }

  /**
   * Forces the native table to exist and returns its index.
   */
  final int getIndex() {
    ensureCreated();
    return myIndex;
  }

  public void deleteRow(int rowIndex) {
    if (shouldIgnoreRow(rowIndex)) return;

    ensureCreated();
    AgentNatives.deleteEventTableRow(myIndex, rowIndex);
  }
}
