/*
 * Writes one "name: amount" line per non-heap memory pool taken from TelemetryValues, with each
 * amount formatted in the unit chosen at construction.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;

import java.util.Map;

/**
 * Used non-heap memory for all pools
 */
final class UsedNonHeapByPoolMacroImpl implements MacroImpl {
  @NotNull
  private final MemoryFormatter myFormatter;

  public UsedNonHeapByPoolMacroImpl(@NotNull String unit) {
    myFormatter = new MemoryFormatter(unit);
  }

  public final void expand(@NotNull Writer writer,
                           @Nullable Object obj,
                           @Nullable Class clazz,
                           @Nullable String methodName,
                           @Nullable String methodSignature,
                           @Nullable String paramsSignature,
                           @Nullable Object[] args, @Nullable Object returnValue, @Nullable Throwable thrownException) {
    // isFirst puts a newline between entries but not before the first or after the last, so pools
    // A and B give "A: x\nB: y"; an empty map writes nothing.
    boolean isFirst = true;
    for (Map.Entry<String, Long> poolName2Used : TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.entrySet()) {
      final String name = poolName2Used.getKey();
      final long used = poolName2Used.getValue();
      if (!isFirst) writer.write("\n");
      writer.write(name);
      writer.write(": ");
      // Each pool is formatted against the overall non-heap maximum, not a per-pool one, and the
      // extra true argument is passed only by the two per-pool macros.
      myFormatter.format(writer, used, TelemetryValues.ourNonHeapMemoryMax, true);
      isFirst = false;
    }
  }
}
