/*
 * Records resource objects in agent event tables: a resource row per object, an Open event row per
 * open and a Close event row per close. A probe calls openOnEnterImpl before the probed call and
 * passes the returned ID to openOnExitImpl with the opened object. Closes use closeOnEnter, then
 * closeOnExit with the returned close row. A parent registry's resource table is the master of
 * this one, so each resource row references its parent resource's row.
 */
package com.alvero.probes;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

public abstract class ResourceRegistry<T, P> {
  /**
   * Maps each registered object, and any alias, to its resource row; a lookup result of 0 is
   * treated throughout as not registered.
   */
  @NotNull private final ObjectRowIndexMap<T> myResource2Row = new ObjectRowIndexMap<T>();
  /**
   * Objects whose close was recorded or whose open failed; closeOnEnter skips an object when
   * addFirst refuses it.
   */
  @NotNull private final ObjectSet<T> myClosedResources = new ObjectSet<T>();

  @Nullable private final ResourceRegistry<P, ?> myParent;
  private final ResourceTable<T> myResourceTable;
  private final Table myOpenTable;
  private final Table myCloseTable;
  @NotNull final Class<?> myProbeClass;

  protected ResourceRegistry(@NotNull Class<?> probeClass,
                             @Nullable ResourceRegistry<P, ?> parent,
                             @NotNull String resourceTableName,
                             @Nullable String resourceIdentifierColumnName) {
    myProbeClass = probeClass;
    this.myParent = parent;
    if (parent != null) {
      myResourceTable = new ResourceTable<T>(parent.myResourceTable, resourceTableName, resourceIdentifierColumnName);
    } else {
      myResourceTable = new ResourceTable<T>(probeClass, resourceTableName, resourceIdentifierColumnName);
    }
    // The empty anonymous subclasses declare no fields, so each event table gets only the foreign
    // key to the resource table plus the lasting-event built-in columns.
    myOpenTable = new Table(myResourceTable, "Open", Table.MASK_FOR_LASTING_EVENTS) {};
    myCloseTable = new Table(myResourceTable, "Close", Table.MASK_FOR_LASTING_EVENTS) {};
  }

  /**
   * Reserves a resource row and an Open row and packs both into one long. Returns 0 if either is
   * ignored, and deletes the resource row so none is left orphaned.
   */
  protected final long openOnEnterImpl() {
    int resourceRow = myResourceTable.createRow();
    if (Table.shouldIgnoreRow(resourceRow)) return 0;

    int eventRow = myOpenTable.createRow();
    if (Table.shouldIgnoreRow(eventRow)) {
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    return composeResourceID(eventRow, resourceRow);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  protected int openOnExitImpl(long resourceID,
                               @Nullable String resourceName,
                               @Nullable T resource,
                               @Nullable P parentResource,
                               @Nullable Throwable exception,
                               @NotNull FailedEventPolicy policy) {
    // A parent resource must be given exactly when this registry has a parent registry.
    Asserts.requireTrue(parentResource == null == (myParent == null));

    int openRow = getOpenRow(resourceID);
    int resourceRow = getResourceRow(resourceID);

    if (resource == null) {
      // do not report a resource for which we didn't get object identity

      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    if (Table.shouldIgnoreRow(resourceRow)) {
      return 0;
    }

    if (myResource2Row.get(resource) != 0) {
      // do not report a resource that wasn't closed

      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    // Marking a failed open as closed lets closeOnEnter's addFirst check refuse a later close of
    // the object.
    if (exception != null) {
      myClosedResources.add(resource);
    }

    if (exception != null && policy == FailedEventPolicy.DISCARD) {
      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    // Links the resource row to the parent's row, creating that row on demand; if none can be had,
    // both new rows are removed.
    if (myParent != null) {
      int parentResourceRow = myParent.getOrCreate(parentResource);
      if (parentResourceRow == 0) {
        AgentNatives.warningToLogFile("cannot get row:\n  resource: " + resource + "\n  parent resource: " + parentResource);

        myOpenTable.deleteRow(openRow);
        myResourceTable.deleteRow(resourceRow);
        return 0;
      }
      myResourceTable.myFKColumn.setValue(resourceRow, parentResourceRow);
    }

    // If putFirst refuses the mapping, both new rows are discarded.
    if (!myResource2Row.putFirst(resource, resourceRow)) {
      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    myResourceTable.setResourceObject(resourceRow, resource);
    if (myResourceTable.hasResourceName()) {
      myResourceTable.setResourceName(resourceRow, getResourceName(resourceName, resource));
    }

    myOpenTable.myFKColumn.setValue(openRow, resourceRow);
    myOpenTable.closeRow(openRow, exception);

    return resourceRow;
  }

  /**
   * Creates the Close row first. It then registers the object through getOrCreate if no open was
   * recorded, and links the row to it. Returns 0 when the close is skipped or no resource row is
   * available; otherwise the close row goes to closeOnExit.
   */
  public int closeOnEnter(@NotNull T resource) {
    int closeRow = myCloseTable.createRow();
    if (Table.shouldIgnoreRow(closeRow)) return 0;

    if (!myClosedResources.addFirst(resource)) {
      myCloseTable.deleteRow(closeRow);
      return 0;
    }

    int resourceRow = getOrCreate(resource);
    if (Table.shouldIgnoreRow(resourceRow)) {
      myCloseTable.deleteRow(closeRow);
      return 0;
    }

    myCloseTable.myFKColumn.setValue(closeRow, resourceRow);

    return closeRow;
  }

  public void closeOnExit(int rowIndex, @Nullable Throwable exception) {
    myCloseTable.closeRow(rowIndex, exception);
  }

  public void setOpenException(int rowIndex, @Nullable Throwable exception) {
    myOpenTable.setEventTableRowException(rowIndex, exception);
  }

  @NotNull
  public ResourceTable<T> getResourceTable() {
    return myResourceTable;
  }

  @Nullable
  protected P retrieveParent(@NotNull T resource) {
    return null;
  }

  public int get(T resource) {
    return myResource2Row.get(resource);
  }

  /**
   * Returns the existing row, or makes a resource row without an Open event: the packed ID has
   * open row 0 and openOnExitImpl runs with DISCARD. With a parent registry the parent comes from
   * retrieveParent, whose exceptions are swallowed. Its default returns null, so such registries
   * return 0 unless it is overridden.
   */
  public int getOrCreate(T resource) {
    int resourceID = myResource2Row.get(resource);
    if (resourceID != 0) return resourceID;

    P parent = null;
    if (myParent != null) {
      try {
        parent = retrieveParent(resource);
      } catch (Throwable ignored) {}

      if (parent == null) return 0;

      myParent.getOrCreate(parent);
    }

    int resourceRow = myResourceTable.createRow();

    return openOnExitImpl(composeResourceID(0, resourceRow), null, resource, parent, null, FailedEventPolicy.DISCARD);
  }

  @Nullable
  private String getResourceName(@Nullable String knownName, @NotNull T resource) {
    if (knownName != null) return knownName;

    String retrievedName = null;
    try {
      retrievedName = retrieveResourceName(resource);
    } catch (Throwable ignored) {
    }

    return retrievedName;
  }

  @Nullable
  protected String retrieveResourceName(@NotNull T resource) {
    return null;
  }

  /**
   * Points alias at the row of resource, registering resource if needed.
   */
  public void mapAlias(@Nullable T resource, @Nullable T alias) {
    if (resource == null) return;
    if (alias == null) return;

    int rowIndex = getOrCreate(resource);
    if (Table.shouldIgnoreRow(rowIndex)) return;

    myResource2Row.putFirst(alias, rowIndex);
  }

  /**
   * Puts openRow in the low 32 bits and resourceRow in the high 32; the mask keeps a negative
   * openRow from sign-extending over the high half. Example: openRow 5 and resourceRow 3 give
   * 0x0000000300000005, which getOpenRow and getResourceRow split back into 5 and 3.
   */
  private static long composeResourceID(int openRow, int resourceRow) {
    return (openRow & 0xFFFFFFFFL) | (long)resourceRow << 32;
  }
  
  public static int getOpenRow(long resourceID) {
    return (int)resourceID;
  }

  private static int getResourceRow(long resourceID) {
    return (int)(resourceID >> 32);
  }
}
