/*
 * Resource table holding each resource's class name, the object itself and, when a column name is
 * given, a string identifier. It serves as the master table that event tables and child resource
 * tables reference.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public final class ResourceTable<T> extends Table {
  @Nullable private final StringColumn myOptionalName;
  private final ClassNameColumn myClass = new ClassNameColumn("Class");
  private final ObjectColumn<T> myObjectID = new ObjectColumn<T>("resource_object_id");

  public ResourceTable(@NotNull Class<?> probeClass, String tableName, @Nullable String resourceIdentifierColumnName) {
    super(probeClass, tableName, 0);
    myOptionalName = resourceIdentifierColumnName != null ? new StringColumn(resourceIdentifierColumnName) : null;
  }

  public ResourceTable(@NotNull Table parentTable, @NotNull String tableName, @Nullable String resourceIdentifierColumnName) {
    super(parentTable, tableName, 0);
    myOptionalName = resourceIdentifierColumnName != null ? new StringColumn(resourceIdentifierColumnName) : null;
  }

  /**
   * Lets ensureCreated skip a null myOptionalName instead of throwing, so a table without an
   * identifier column still builds.
   */
  @Override
  protected boolean acceptNullColumns() {
    return true;
  }

  public void setResourceObject(int row, @NotNull T resource) {
    myClass.setValue(row, resource.getClass());
    myObjectID.setValue(row, resource);
  }

  public boolean hasResourceName() {
    return myOptionalName != null;
  }

  public void setResourceName(int row, @Nullable String name) {
    if (myOptionalName != null)
      myOptionalName.setValue(row, name);
  }
}
