/*
 * Sums I/O byte counts into one AtomicLong that the superclass reads through BytesSumSupplier and
 * reports as a monotonic byte counter. update adds only positive deltas, and only from threads the
 * agent does not tell it to skip.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

    public final class IoCounter extends AbsoluteValueCounter {
      @NotNull private final AtomicLong myBytesSum;

      public IoCounter(@NotNull final String ... path) {
        // Going through the private constructor lets one AtomicLong reach both super() and the
        // field, because super() must run before any local can be kept.
        this(new AtomicLong(), path);
      }

      private IoCounter(@NotNull final AtomicLong bytesSum, @NotNull final String ... path) {
        super(new BytesSumSupplier(bytesSum), CounterUnit.BYTE, MetricType.MONOTONIC, null, path);
        myBytesSum = bytesSum;
      }

      public void update(final long deltaBytes) {
        if (deltaBytes <= 0) return;
        if (AgentNatives.shouldSkipThread()) return;
        myBytesSum.addAndGet(deltaBytes);
      }

      private static class BytesSumSupplier implements LongSupplier {
        @NotNull private final AtomicLong myBytesSum;

        public BytesSumSupplier(@NotNull final AtomicLong bytesSum) {
          myBytesSum = bytesSum;
        }

        @Override
        public long getAsLong() {
          return myBytesSum.get();
        }
      }
    }
