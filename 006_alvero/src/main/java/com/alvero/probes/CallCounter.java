/*
 * Accumulates timed calls into a count, a running total duration and the longest duration since
 * the last sample, along with a subclass-supplied description of that longest call. updateNs and
 * updateMs record under the instance lock. setValueAndResetMinMax copies the state under that lock
 * and sends it to the native agent outside it.
 */
package com.alvero.probes;

import com.alvero.TimeConstants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

import java.time.Duration;

public abstract class CallCounter extends Counter {
    @NotNull
    private Duration mySumDuration = Duration.ZERO;

    private long myMaxDurationNs;

    @Nullable
    private String myMaxCallDetail;

    private long myCount;

    public CallCounter(@Nullable String guid, @NotNull String... groupAndName) {
        super(guid, groupAndName);
    }

    @Override
    public final void setValueAndResetMinMax(int definitionId) {
        Duration sumDuration;
        long maxDurationNs;
        long count;
        String maxCallDetail;

        synchronized (this) {
            sumDuration = mySumDuration;
            maxDurationNs = myMaxDurationNs;
            count = myCount;
            maxCallDetail = myMaxCallDetail;

            // Only the maximum and its detail are reset; sum and count stay cumulative across
            // samples.
            myMaxCallDetail = null;
            myMaxDurationNs = 0;

        }
        // The sum is split into whole seconds and the nanosecond remainder; for example, 2.5 s
        // gives nano 500000000 and seconds 2.
        AgentNatives.setCallCounterValue(definitionId, maxCallDetail, count, maxDurationNs, sumDuration.getNano(), sumDuration.getSeconds());
    }

    public final void updateMs(long durationMs, @Nullable Object callDescriptionObject) {
        updateNs(TimeConstants.msToNs(durationMs), callDescriptionObject);
    }

    public final void updateNs(long durationNs, @Nullable Object callDescriptionObject) {
        if (AgentNatives.shouldSkipThread()) {
            return;
        }
        // Negative durations are clamped to zero, so they never lower the sum.
        durationNs = Math.max(0L, durationNs);
        synchronized (this) {
            mySumDuration = mySumDuration.plusNanos(durationNs);
            if (myMaxDurationNs < durationNs) {
                myMaxDurationNs = durationNs;
                myMaxCallDetail = (callDescriptionObject != null) ? getDetail(callDescriptionObject) : null;
            }
            myCount++;
        }
    }

    @Nullable
    public abstract String getDetail(@NotNull Object callDescriptionObject);
}
