/*
 * Counts opened and closed resources and reports, per definition id, the open and close totals,
 * the summed age of closed resources, the largest age closed since the last report, and the
 * average and maximum age of those still open. open and close key resources by the agent's object
 * id under this counter's lock. A phantom reference registered at open lets tryPurge count a
 * resource as closed once it is collected without close. setValueAndResetMinMax snapshots under
 * the lock, resets the recent-closed maximum, and sends the values outside the lock.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts opened/closed resources, supports max/avg/total age calculations.
 *
 * Use {@link #open(Object, String)}/{@link #close(Object)} to handle resource open/close.
 */
public class ResourceCounter<T> extends Counter {

  /**
   * Null means the probe is always on; otherwise AgentNatives decides at each report.
   */
  @Nullable public String myProbeClass;

  private long myOpenCount;
  private long myCloseCount;
  @NotNull private Duration myClosedAgeSum = Duration.ZERO;
  private long myRecentClosedMaxAgeNs;
  /**
   * Holds a String name, a one-element String[] that close() fills after leaving the lock, or
   * null.
   */
  @Nullable private Object myRecentClosedMaxAgeDetail;
  /**
   * Open resources keyed by agent object id; entries leave through close, tryPurge, or a report
   * made with the probe off.
   */
  private final HashMap<Long, Resource<T>> myObjectID2Resource = new HashMap<>();
  private final ReferenceQueue<T> myReferenceQueue = new ReferenceQueue<>();

  public ResourceCounter(@NotNull String... path) {
    super(null, path);
  }

  @Override
  public final void setValueAndResetMinMax(int definitionId) {
    long openCount;
    long closeCount;
    Duration closedAgeSum;
    long recentClosedMaxAgeNs;
    long remainOpenedAvgAgeNs = 0;
    long remainOpenedMaxAgeNs = 0;
    String recentClosedMaxAgeDetail;
    String remainOpenedMaxAgeDetail = null;
    synchronized (this) {
      if (isProbeOn()) {
        // Collected but unclosed resources are counted as closed first, so they are not reported
        // as still open.
        tryPurge();
        long nowNs = AgentNatives.getTimeNsForTracing();
        Long maxAgeResourceID = null;
        Duration remainOpenedSumAge = Duration.ZERO;
        for (Map.Entry<Long, Resource<T>> entry : myObjectID2Resource.entrySet()) {
          // For example, opens at 100 and 250 with now 400 give ages 300 and 150, so the max is
          // 300 and the average is 225; the oldest resource supplies the reported label.
          long timeNs = nowNs - entry.getValue().myOpenTimeNs;
          remainOpenedSumAge = remainOpenedSumAge.plusNanos(timeNs);
          if (remainOpenedMaxAgeNs < timeNs) {
            remainOpenedMaxAgeNs = timeNs;
            maxAgeResourceID = entry.getKey();
          }
        }
        if (!myObjectID2Resource.isEmpty()) {
          try {
            remainOpenedAvgAgeNs = remainOpenedSumAge.dividedBy(myObjectID2Resource.size()).toNanos();
          } catch (ArithmeticException overflow) {
            // toNanos throws when the average no longer fits in a long of nanoseconds, so the
            // value is capped.
            remainOpenedAvgAgeNs = Long.MAX_VALUE;
          }
        }
        if (maxAgeResourceID != null) {
          Resource<T> resource = myObjectID2Resource.get(maxAgeResourceID);
          if (resource != null) {
            @Nullable String resource_name = resource.myName;
            // A name given at open is used directly; otherwise the label comes from the object if
            // the weak reference still reaches it.
            if (resource_name != null) {
              remainOpenedMaxAgeDetail = resource_name;
            } else {
              WeakReference<T> resourceRef = resource.myWeakRef;
              if (resourceRef != null) {
                T remainOpenedMaxAgeResource = resourceRef.get();
                if (remainOpenedMaxAgeResource != null) {
                  remainOpenedMaxAgeDetail = getResourceNameSafe(remainOpenedMaxAgeResource);
                }
              }
            }
          }
        }
      } else {
        // With the probe off, every tracked resource counts as closed now. Closes catch up with
        // opens, their positive ages join the sum, and tracking stops.
        myCloseCount = myOpenCount;
        if (!myObjectID2Resource.isEmpty()) {
          long nowNs = AgentNatives.getTimeNsForTracing();
          for (Map.Entry<Long, Resource<T>> entry : myObjectID2Resource.entrySet()) {
            Resource<T> resource = entry.getValue();
            long durationNs = nowNs - resource.myOpenTimeNs;
            if (durationNs > 0) {
              myClosedAgeSum = myClosedAgeSum.plusNanos(durationNs);
            }
          }
          myObjectID2Resource.clear();
        }
      }
      openCount = myOpenCount;
      closeCount = myCloseCount;
      closedAgeSum = myClosedAgeSum;
      recentClosedMaxAgeNs = myRecentClosedMaxAgeNs;
      // A String[] slot can still be null if close() has not yet written the name.
      recentClosedMaxAgeDetail = myRecentClosedMaxAgeDetail instanceof String[] ? ((String[])myRecentClosedMaxAgeDetail)[0] : (String)myRecentClosedMaxAgeDetail;
      myRecentClosedMaxAgeNs = 0;
      myRecentClosedMaxAgeDetail = null;
    }
    // The closed-age sum is split into seconds and the nanosecond part, so 1.5 s gives 1 and
    // 500000000.
    AgentNatives.setResourceCounterValue(definitionId, openCount, closeCount, recentClosedMaxAgeNs, remainOpenedAvgAgeNs,
                                         remainOpenedMaxAgeNs, closedAgeSum.getNano(), closedAgeSum.getSeconds(),
                                         recentClosedMaxAgeDetail, remainOpenedMaxAgeDetail);
  }

  private boolean isProbeOn() {
    return myProbeClass == null || AgentNatives.isProbeOn(myProbeClass);
  }

  private void tryPurge() {
    // Each queued reference belongs to an object collected without close. It counts as closed with
    // its age up to now, clamped at 0, and is labelled only by a name given at open.
    while (true) {
      Reference<?> ref = myReferenceQueue.poll();
      if (ref == null) break;
      ref.clear();
      long objectID = ((MyPhantomReference<?>)ref).myObjectID;
      Resource<T> resource = myObjectID2Resource.remove(objectID);
      // No entry means the id is no longer tracked, so nothing is counted twice.
      if (resource == null) continue;
      long deltaNs = Math.max(AgentNatives.getTimeNsForTracing() - resource.myOpenTimeNs, 0);
      if (myRecentClosedMaxAgeNs < deltaNs) {
        myRecentClosedMaxAgeNs = deltaNs;
        myRecentClosedMaxAgeDetail = resource.myName;
      }
      myClosedAgeSum = myClosedAgeSum.plusNanos(deltaNs);
      myCloseCount++;
    }
  }

  public final void open(@NotNull T object, @Nullable String resourceName) {
    // Skipped threads and objects without an id (0) are not tracked.
    if (AgentNatives.shouldSkipThread()) return;
    long objectID = AgentNatives.objectGetId(object);
    if (objectID == 0) return;
    synchronized (this) {
      tryPurge();
      Long objectIDLong = objectID;
      Resource<T> resource = myObjectID2Resource.get(objectIDLong);
      // A repeated open of a tracked id keeps the first open time and is not counted again.
      if (resource == null) {
        resource = new Resource<T>();
        resource.myOpenTimeNs = AgentNatives.getTimeNsForTracing();
        // Only one of the name or a weak reference is kept; the weak reference does not keep the
        // resource alive.
        if (resourceName != null) {
          resource.myName = resourceName;
        } else {
          resource.myWeakRef = new WeakReference<>(object);
        }
        // It carries the id because a phantom reference's get always returns null.
        resource.myPhantomRef = new MyPhantomReference<>(myReferenceQueue, object, objectID);
        myObjectID2Resource.put(objectIDLong, resource);
        myOpenCount++;
      }
    }
  }

  public final void close(@NotNull T object) {
    long objectID = AgentNatives.objectGetId(object);
    if (objectID == 0) return;
    String[] lastResourceName = null;
    synchronized (this) {
      tryPurge();
      Resource<T> resource = myObjectID2Resource.remove(objectID);
      // Closing an untracked object, or closing twice, changes nothing.
      if (resource == null) return;
      if (resource.myPhantomRef != null) {
        // Once cleared, the reference is not enqueued by the collector; one already queued finds
        // no map entry in tryPurge.
        resource.myPhantomRef.clear();
        resource.myPhantomRef = null;
      }
      long deltaNs = Math.max(AgentNatives.getTimeNsForTracing() - resource.myOpenTimeNs, 0);
      if (myRecentClosedMaxAgeNs < deltaNs) {
        myRecentClosedMaxAgeNs = deltaNs;
        @Nullable String resource_name = resource.myName;
        if (resource_name != null) {
          myRecentClosedMaxAgeDetail = resource_name;  // name given at open time
        } else {
          lastResourceName = new String[1];
          myRecentClosedMaxAgeDetail = lastResourceName;  // filled in below, outside the lock; read in setValueAndResetMinMax()
        }
      }
      myClosedAgeSum = myClosedAgeSum.plusNanos(deltaNs);
      myCloseCount++;
    }
    // The name is computed after the lock is released; until then a report sees null.
    if (lastResourceName != null) {
      lastResourceName[0] = getResourceNameSafe(object);
    }
  }

  @Nullable
  protected String getResourceName(@NotNull T resource) {
    return null;
  }

  @Nullable
  private String getResourceNameSafe(@NotNull T resource) {
    // Any Throwable from an override is swallowed and treated as no name.
    try {
      return getResourceName(resource);
    } catch (Throwable ignored) {
    }
    return null;
  }


  /**
   * One tracked resource; open sets exactly one of myName and myWeakRef, and close sets
   * myPhantomRef to null.
   */
  private static final class Resource<T> {
    long myOpenTimeNs;
    @Nullable String myName;
    @Nullable WeakReference<T> myWeakRef;
    @Nullable PhantomReference<T> myPhantomRef;
  }

  private static class MyPhantomReference<T> extends PhantomReference<T> {
    final long myObjectID;

    public MyPhantomReference(@NotNull ReferenceQueue<T> referenceQueue, @NotNull T referent, long objectID) {
      super(referent, referenceQueue);
      myObjectID = objectID;
    }
  }
}
