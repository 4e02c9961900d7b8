/*
 * Times HBase client calls, HBase admin operations and MapReduce job completions, and records each
 * into the one shared counter `ourRequests`. Each nested class is bound by `@MethodPattern` to the
 * target methods it matches and gets the receiver, selected parameters and elapsed nanoseconds on
 * return or exit. Most probes pass a `LazyDescriptorProvider` that captures those arguments and
 * builds its text through `HBase` helpers or reflection. The admin probes pair `onEnter` with
 * `onExit` through a per-thread flag, so only the outermost admin call on a thread is recorded.
 * The `onExit` of the call that set the flag is the only place that clears it.
 */
package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.CallCounter;
import com.alvero.probes.ClassRef;
import com.alvero.probes.MethodName;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.MethodTimeNs;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.This;
import com.alvero.util.Strings;

import java.util.Collection;
import java.util.List;

/**
 * This class contains probes for HBase
 */
@SuppressWarnings({"unused"})
public class HBaseLW {
    // The single counter that every probe below updates; `getDetail` turns whatever was recorded
    // into text through `toString()`.
    public static final CallCounter ourRequests = new CallCounter(null, "NoSQL", "HBase requests") {
        @Override
        @Nullable
        public String getDetail(@NotNull Object obj) {
            // For a `LazyDescriptorProvider` this call runs its description code, so reflection
            // and `HBase` formatting happen here, not in the probed call; for the plain `String`
            // passed by `TableOperations` it returns the string itself.
            return obj.toString();
        }
    };

    // Returns true if this thread is already inside a reported admin call, so nested calls are not reported twice
    private static boolean enter() {
        // The one-element array is mutated in place, so the flag changes without ever calling
        // `ThreadLocal.set`.
        boolean[] ourInsideTopCall0 = ourInsideTopCall.get();
        if (ourInsideTopCall0[0]) {
            return true;
        }
        // The flag stays true until the matching `onExit` clears it, so admin calls made on this
        // thread in between get true back and are skipped.
        ourInsideTopCall0[0] = true;
        return false;
    }

    // Each thread lazily gets its own array whose single element starts as false, meaning "not
    // inside a recorded admin call".
    private static final ThreadLocal<boolean[]> ourInsideTopCall = ThreadLocal.withInitial(() -> new boolean[1]);

    // The descriptor text is built only when toString() is called
    private interface LazyDescriptorProvider {
        @Override
        @NotNull
        String toString();
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:put(org.apache.hadoop.hbase.client.Put)",
            "org.apache.hadoop.hbase.client.HTable:checkAndPut(*)",
    })
    public static final class Put {
        // For the `checkAndPut` overloads the operation may come in the fifth or sixth parameter,
        // so these are read along with the first.
        public static void onReturn(@This final Object table, @Param(1) final Object put, @Param(5) final Object pIf, @Param(6) final Object pIf2,
                                    @MethodTimeNs long nanoTime) {
            // Picks the sixth parameter if non-null, else the fifth, else the first; for example,
            // with `pIf2` null and `pIf` set, `pIf` is described.
            final Object operation = pIf2 != null ? pIf2 : pIf != null ? pIf : put;
            // When all three candidates are null, nothing is recorded.
            if (operation == null)
                return;

            // The anonymous provider captures `table` and `operation`, so the "put ..." text is
            // produced only when the counter asks for it.
            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    return "put " + HBase.getOperationDetail(table, operation);
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:get(org.apache.hadoop.hbase.client.Get, boolean)"
    })
    public static final class Get {
        // Only the `get(Get, boolean)` overload is matched; its first parameter is the `Get`
        // described.
        public static void onReturn(@This final Object table, @Param(1) final Object get,
                                    @MethodTimeNs long nanoTime) {
            // A null request is not recorded.
            if (get == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    return "get " + HBase.getQueryDetail(table, get);
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:append(org.apache.hadoop.hbase.client.Append)"
    })
    public static final class Append {
        // Records one counter update per `append`, described by the same operation detail used for
        // put and delete.
        public static void onReturn(@This final Object table, @Param(1) final Object append,
                                    @MethodTimeNs long nanoTime) {
            if (append == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @NotNull
                @Override
                public String toString() {
                    return "append " + HBase.getOperationDetail(table, append);
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:delete(org.apache.hadoop.hbase.client.Delete)",
            "org.apache.hadoop.hbase.client.HTable:checkAndDelete(*)"
    })
    public static final class Delete {
        // Mirrors `Put`: for the `checkAndDelete` overloads the operation may come in the fifth or
        // sixth parameter.
        public static void onReturn(@This final Object table, @Param(1) final Object delete, @Param(5) final Object dIf, @Param(6) final Object dIf2,
                                    @MethodTimeNs long nanoTime) {
            // Same priority as in `Put`: sixth parameter, then fifth, then first.
            final Object operation = dIf2 != null ? dIf2 : dIf != null ? dIf : delete;
            if (operation == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @NotNull
                @Override
                public String toString() {
                    return "delete " + HBase.getOperationDetail(table, operation);
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:mutateRow(org.apache.hadoop.hbase.client.RowMutations)",
            "org.apache.hadoop.hbase.client.HTable:checkAndMutate(*)"})
    public static final class MutateRow {
        // For `checkAndMutate` only the sixth parameter is considered as the alternative to the
        // first.
        public static void onReturn(@This final Object table, @Param(1) final Object mutateRow, @Param(6) final Object pIf,
                                    @MethodTimeNs long nanoTime) {
            // Falls back to the first parameter when the sixth is null.
            final Object mutations = pIf != null ? pIf : mutateRow;
            if (mutations == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // Reads the `mutations` field reflectively rather than calling a typed method;
                    // a null result leaves the detail empty, giving just "mutateRow ".
                    final List<?> mutationsList = (List<?>) ReflectionUtil.getFieldValue(mutations, "mutations");
                    // With three mutations the text reads `mutateRow table="<table>" mutations=3`.
                    final String detail = mutationsList == null ? "" : "table=\""
                            + HBase.table2str(table) + "\" mutations=" + mutationsList.size();
                    return "mutateRow " + detail;
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HTable:put(java.util.List)",
            "org.apache.hadoop.hbase.client.HTable:batch(java.util.List, Object[])",
            "org.apache.hadoop.hbase.client.HTable:batch(java.util.List, Object[], int)",
            "org.apache.hadoop.hbase.client.HTable:batchCallback(java.util.List, Object[], org.apache.hadoop.hbase.client.coprocessor.Batch$Callback)",
    })
    public static final class Batch {
        // The first parameter of every matched overload is the list of actions, whose size is
        // reported as `batchSize`.
        public static void onReturn(@This final Object table, @Param(1) final List<?> action,
                                    @MethodTimeNs long nanoTime) {
            if (action == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // `action.size()` is read when the description is built, so it reflects the
                    // list at that moment; ten entries give `batchSize=10`.
                    return "batch table=\"" + HBase.table2str(table) + "\" batchSize=" + action.size();
                }
            });
        }
    }

    @MethodPattern({"org.apache.hadoop.hbase.client.HTable:increment(org.apache.hadoop.hbase.client.Increment)",
            "org.apache.hadoop.hbase.client.HTable:incrementColumnValue(byte[], byte[], byte[], long, org.apache.hadoop.hbase.client.Durability)"})
    public static final class Increment {
        // `methodName` tells the two matched methods apart, because their first parameters differ
        // in type.
        public static void onReturn(@This final Object table, @MethodName final String methodName, @Param(1) final Object increment,
                                    @MethodTimeNs long nanoTime) {
            if (increment == null)
                return;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    final String detail;
                    // Only `increment(Increment)` carries an operation object that
                    // `getOperationDetail` can describe.
                    if ("increment".equals(methodName)) {
                        detail = HBase.getOperationDetail(table, increment);
                    } else {
                        // For `incrementColumnValue` the first parameter is a `byte[]`, so no
                        // operation detail is built and a fixed single column is reported,
                        // producing "columns=1".
                        detail = "table=\""
                                + HBase.table2str(table) + "\" columns=" + 1;
                    }
                    return "increment " + detail;
                }
            });
        }
    }

    @MethodPattern({"org.apache.hadoop.mapreduce.Job:waitForCompletion(boolean)"})
    public static final class Job {
        // Unlike the table probes there is no null check; every completed `waitForCompletion` is
        // recorded.
        public static void onReturn(@This final Object job, @MethodTimeNs long nanoTime) {
            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // The job name is fetched reflectively only when the text is needed; a null
                    // name is shown as "<unknown>".
                    final String jobName = (String) ReflectionUtil.callMethod0(job, "getJobName");
                    return "mapReduce job=\""
                            + Strings.notNull(jobName, "<unknown>")
                            + "\"";
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.ClientScanner:loadCache()",
            "org.apache.hadoop.hbase.client.ClientSmallScanner:loadCache()",
            "org.apache.hadoop.hbase.client.ReversedClientScanner:loadCache()",
            "org.apache.hadoop.hbase.client.ClientSmallReversedScanner:loadCache()"
    })
    public static final class Scanner {
        // `aClass` is the probed class itself, which is needed to find where the `scan`,
        // `tableName` and `cache` fields live.
        public static void onReturn(@This final Object scanner, @ClassRef final Class<?> aClass, @MethodTimeNs long nanoTime) {
            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    try {
                        final String name = aClass.getName();
                        // the fields are declared in ClientScanner, which may be a superclass of the probed class
                        final Class<?> clientScannerClass;
                        if (name.equals("org.apache.hadoop.hbase.client.ClientScanner")) {
                            clientScannerClass = aClass;
                        } else if (name.equals("org.apache.hadoop.hbase.client.ClientSmallReversedScanner")) {
                            // `ClientSmallReversedScanner` sits two levels below the class that
                            // declares the fields.
                            clientScannerClass = aClass.getSuperclass().getSuperclass();
                        } else {
                            // The remaining matched scanners are treated as direct subclasses of
                            // that class.
                            clientScannerClass = aClass.getSuperclass();
                        }
                        final Object scan = ReflectionUtil.getFieldValue(clientScannerClass, scanner, "scan");
                        final Object table = ReflectionUtil.getFieldValue(clientScannerClass, scanner, "tableName");
                        // If either `scan` or `tableName` is null, the detail is left empty,
                        // giving "scan  rows=N".
                        final String detail = scan == null || table == null ? "" : HBase.getQueryDetail(table, scan);
                        final Collection<?> cache = (Collection<?>) ReflectionUtil.getFieldValue(clientScannerClass, scanner, "cache");
                        // `rows` is the size of the scanner's cache at the time the description is
                        // built; a null cache counts as 0.
                        final int rows = cache == null ? 0 : cache.size();
                        return "scan " + detail + " rows=" + rows;
                    } catch (Throwable t) {
                        return "scan";
                    }
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HBaseAdmin:createTable(org.apache.hadoop.hbase.client.TableDescriptor, byte[][])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:createTableAsync(org.apache.hadoop.hbase.client.TableDescriptor, byte[][])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:createTable(org.apache.hadoop.hbase.HTableDescriptor, byte[][])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:createTableAsync(org.apache.hadoop.hbase.HTableDescriptor, byte[][])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:deleteTable(org.apache.hadoop.hbase.TableName)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:deleteTableAsync(org.apache.hadoop.hbase.TableName)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:enableTable(org.apache.hadoop.hbase.TableName)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:enableTableAsync(org.apache.hadoop.hbase.TableName)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:disableTable(org.apache.hadoop.hbase.TableName)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:disableTableAsync(org.apache.hadoop.hbase.TableName)",
    })
    public static final class TableOperations {
        // Returns true for a nested admin call on this thread; that value reaches `onExit` as
        // `ignore`.
        public static boolean onEnter() {
            return enter();
        }

        // Only the first parameter is used, a table descriptor for `createTable*` and a
        // `TableName` for the other matched methods.
        public static void onExit(@OnEnterResult final boolean ignore, @MethodName final String methodName, @Param(1) final Object table,
                                  @MethodTimeNs long nanoTime) {
            // A nested call leaves the flag alone so the outer call's exit still clears it.
            if (ignore)
                return;

            // Clears the flag set by this call's `onEnter` so later admin calls on the thread are
            // recorded again.
            ourInsideTopCall.get()[0] = false;
            // `cutPostfix` is applied with "Async", so sync and async variants of an operation are
            // recorded under the same type.
            final String type = Strings.cutPostfix(methodName, "Async");
            final Object name;
            if (methodName.startsWith("createTable")) {
                // The descriptor's `name` field is read reflectively; a null descriptor yields a
                // null name.
                name = table == null ? null : ReflectionUtil.getFieldValue(table, "name");
            } else {
                name = table;
            }
            // A missing name is shown as "<unknown>"; for example, `deleteTable(t)` is recorded as
            // "deleteTable table=" followed by `t.toString()`.
            final String nameStr = name == null ? "<unknown>" : name.toString();
            // This probe builds its text at once and passes a plain `String`, unlike the lazy
            // providers used elsewhere.
            ourRequests.updateNs(nanoTime, type + " table=" + nameStr);
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HBaseAdmin:addColumnFamily(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.client.ColumnFamilyDescriptor)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:addColumnFamilyAsync(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.client.ColumnFamilyDescriptor)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:modifyColumnFamily(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.client.ColumnFamilyDescriptor)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:modifyColumnFamilyAsync(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.client.ColumnFamilyDescriptor)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:modifyColumn(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.HColumnDescriptor)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:addColumn(org.apache.hadoop.hbase.TableName, org.apache.hadoop.hbase.HColumnDescriptor)",
    })
    public static final class ModifyAddColumn {
        public static boolean onEnter() {
            return enter();
        }

        // Uses the same enter/exit flag protocol as `TableOperations`.
        public static void onExit(@OnEnterResult final boolean ignore, @MethodTimeNs long nanoTime, @MethodName final String methodName, @Param(1) final Object tableName,
                                  @Param(2) final Object column) {
            if (ignore)
                return;

            ourInsideTopCall.get()[0] = false;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // `methodName` is used as is, so Async variants keep their suffix; a null
                    // `tableName` is concatenated as "null".
                    return methodName + " table=\"" + tableName + "\" columnFamily=\"" + HBase.columnDescriptor2str(column) + "\"";
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HBaseAdmin:deleteColumn(org.apache.hadoop.hbase.TableName, byte[])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:deleteColumnFamily(org.apache.hadoop.hbase.TableName, byte[])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:deleteColumnFamilyAsync(org.apache.hadoop.hbase.TableName, byte[])",
            "org.apache.hadoop.hbase.client.HBaseAdmin:compact(org.apache.hadoop.hbase.TableName, byte[], boolean, org.apache.hadoop.hbase.client.CompactType)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:compact(org.apache.hadoop.hbase.TableName, byte[], boolean)",
    })
    public static final class AdminOperations {
        public static boolean onEnter() {
            return enter();
        }

        // The second parameter of every matched method is a `byte[]`, which is why it is formatted
        // with `bytes2str`.
        public static void onExit(@OnEnterResult final boolean ignore, @MethodTimeNs long nanoTime, @MethodName final String methodName, @Param(1) final Object tableName,
                                  @Param(2) final Object column) {
            if (ignore)
                return;

            ourInsideTopCall.get()[0] = false;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // For the `compact` overloads this `byte[]` parameter is also labelled as
                    // `columnFamily`.
                    return methodName + " table=\"" + tableName + "\" columnFamily=\"" + HBase.bytes2str(column) + "\"";
                }
            });
        }
    }

    @MethodPattern({
            "org.apache.hadoop.hbase.client.HBaseAdmin:snapshot(org.apache.hadoop.hbase.client.SnapshotDescription)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:asyncSnapshot(org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos$SnapshotDescription)",
            "org.apache.hadoop.hbase.client.HBaseAdmin:snapshot(org.apache.hadoop.hbase.protobuf.generated.HBaseProtos$SnapshotDescription)",
    })
    public static final class Snapshot {
        public static boolean onEnter() {
            return enter();
        }

        // The description object differs by overload, so it is typed as `Object` and read only
        // through reflection.
        public static void onExit(@OnEnterResult final boolean ignore, @Param(1) final Object description,
                                  @MethodTimeNs long nanoTime) {
            if (ignore)
                return;

            ourInsideTopCall.get()[0] = false;

            ourRequests.updateNs(nanoTime, new LazyDescriptorProvider() {
                @Override
                @NotNull
                public String toString() {
                    // A null description still records the call, with just the word "snapshot".
                    if (description == null)
                        return "snapshot";
                    // `getTable` and `getName` are called reflectively; their results are
                    // concatenated through `String.valueOf`, so a null result prints "null".
                    final Object table = ReflectionUtil.callMethod0(description, "getTable");
                    final Object name = ReflectionUtil.callMethod0(description, "getName");
                    return "snapshot table=\"" + table + "\" snapshotName=\"" + name + "\"";
                }
            });
        }
    }
}
