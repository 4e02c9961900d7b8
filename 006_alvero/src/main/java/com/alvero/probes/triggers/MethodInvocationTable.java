/*
 * Records method calls into one shared table, one row per invocation. recordMethodEnter creates a
 * row, fills in the class and method name and, optionally, the receiver and the argument text,
 * then returns the row index. recordMethodExit must later receive that index to store the return
 * value and close the row with any exception. Arguments and return values become text through a
 * shared builder: simple types go through MacroProcessor, and other objects appear as class name
 * plus identity hash.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ClassNameColumn;
import com.alvero.probes.ObjectColumn;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;
import com.alvero.probes.triggers.macros.MacroProcessor;

@SuppressWarnings({"MagicNumber"})
public final class MethodInvocationTable {
  private static final class InvocationTable extends Table {
    public final ClassNameColumn myClass = new ClassNameColumn("Class");
    public final ObjectColumn<Object> myObject = new ObjectColumn<Object>("Object");
    public final StringColumn myMethodName = new StringColumn("Method");
    public final StringColumn myParams = new StringColumn("Parameters");
    public final StringColumn myReturnValue = new StringColumn("Return Value");

    public InvocationTable() {
      super(MethodListenerImpl.class, "Method Invocation", 0x000000A1L);
    }
  }

  @NotNull
  private static final InvocationTable T_INVOCATION = new InvocationTable();

  // Scratch buffer shared by both synchronized formatters. appendObject uses it without locking,
  // so it may only be called from them.
  @NotNull
  private final StringBuilder myStringBuilder = new StringBuilder();

  private synchronized String toIdentityHashCodeString(@Nullable Object object) {
    myStringBuilder.setLength(0);
    appendObject(object);
    return myStringBuilder.toString();
  }

  // Joins the arguments with ", "; an empty array gives an empty string.
  private synchronized String toIdentityHashCodeString(@NotNull Object[] objects) {
    myStringBuilder.setLength(0);
    for (final Object object : objects) {
      if (myStringBuilder.length() > 0) {
        myStringBuilder.append(", ");
      }
      appendObject(object);
    }
    return myStringBuilder.toString();
  }

  private void appendObject(@Nullable Object object) {
    if (object == null) {
      myStringBuilder.append("null");
      return;
    }

    Class<?> klass = object.getClass();

    if (MacroProcessor.isSimpleType(klass)) {
      myStringBuilder.append(MacroProcessor.toStringSafe(object));
    } else {
      // Non-simple objects appear as class name and hex identity hash, never through their own
      // toString.
      myStringBuilder.append(klass.getName());
      myStringBuilder.append('@');
      myStringBuilder.append(Integer.toHexString(System.identityHashCode(object)));
    }
  }

  int recordMethodEnter(
    @Nullable Object object,
    @NotNull Class<?> objectClass,
    @NotNull String methodName,
    @Nullable Object[] methodArgs,
    boolean getThisObject,
    boolean getArgs) {
    int recordIndex = T_INVOCATION.createRow();
    // An ignored row's index is still returned, so the caller can pass it to recordMethodExit,
    // which checks it again.
    if (Table.shouldIgnoreRow(recordIndex)) {
      return recordIndex;
    }

    if (getThisObject) {
      T_INVOCATION.myObject.setValue(recordIndex, object);
    }
    // When there is a receiver, its runtime class is recorded, which may be a subclass of
    // objectClass.
    T_INVOCATION.myClass.setValue(recordIndex, object != null ? object.getClass() : objectClass);
    T_INVOCATION.myMethodName.setValue(recordIndex, methodName);
    if (methodArgs != null && getArgs) {
      T_INVOCATION.myParams.setValue(recordIndex, toIdentityHashCodeString(methodArgs));
    }
    return recordIndex;
  }

  void recordMethodExit(int recordIndex, @NotNull String methodSignature, @Nullable Object returnValue, boolean getReturnValue, @Nullable Throwable exception) {
    if (Table.shouldIgnoreRow(recordIndex)) {
      return;
    }

    if (exception == null && getReturnValue) {
      // A descriptor ending in V marks a void return, for example "(I)V".
      T_INVOCATION.myReturnValue.setValue(recordIndex,
        methodSignature.endsWith("V")
          ? "<void>"
          : toIdentityHashCodeString(returnValue));
    }

    T_INVOCATION.closeRow(recordIndex, exception);
  }
}
