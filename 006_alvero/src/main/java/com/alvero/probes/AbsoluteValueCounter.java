/*
 * Samples a single long from a caller-supplied source each time the counter is read, and hands it
 * to the native agent under a definition id. The unit and metric type are fixed at construction
 * and exposed with their integer wire codes. Counter keeps the guid and the group/name path.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

import java.util.function.LongSupplier;

/**
 * Record the value of this counter, as a single number
 *
 */
public class AbsoluteValueCounter extends Counter {
    /**
     * Each constant carries its own integer code instead of using ordinal(), so reordering the
     * constants does not change the code sent for them.
     */
    public enum MetricType {
        GAUGE(0),
        MONOTONIC(1);

        public final int myProtobufValue;

        MetricType(int protobufValue) {
            myProtobufValue = protobufValue;
        }
    }

    public enum CounterUnit {
        NUMBER(0),
        NS(1),
        BYTE(2);

        public final int myProtobufValue;

        CounterUnit(int protobufValue) {
            myProtobufValue = protobufValue;
        }
    }

    @NotNull
    private final CounterUnit myUnit;

    @NotNull
    private final AbsoluteValueCounter.MetricType myType;

    @NotNull
    private final LongSupplier myValueSupplier;

    /**
     * @param supplier     Value supplier
     * @param unit         Counter unit
     * @param type         Counter metric type
     * @param guid         GUID - assign automatically if null
     * @param groupAndName Counter group and name path
     */
    public AbsoluteValueCounter(@NotNull LongSupplier supplier, @NotNull AbsoluteValueCounter.CounterUnit unit, @NotNull AbsoluteValueCounter.MetricType type, @Nullable String guid, @NotNull String... groupAndName) {
        super(guid, groupAndName);
        myUnit = unit;
        myType = type;
        myValueSupplier = supplier;
    }

    /**
     * The supplier is called on every sample, so the value is read at that moment rather than
     * cached. There is no min or max here, so nothing is reset.
     */
    @Override
    public void setValueAndResetMinMax(int definitionId) {
        AgentNatives.setAbsoluteCounterValue(definitionId, myValueSupplier.getAsLong());
    }

    @NotNull
    public AbsoluteValueCounter.CounterUnit getUnit() {
        var result = myUnit;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

    @NotNull
    public AbsoluteValueCounter.MetricType getType() {
        var result = myType;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

}
