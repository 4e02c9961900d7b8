/*
 * Turns JVM garbage-collection notifications into call counters: one per collector bean plus a
 * total across all collectors. setupGcCounters registers a single shared listener on each
 * collector bean that emits notifications. Each notification is decoded reflectively, and its
 * pause duration updates that collector's counter, the total counter and the running totals in
 * TelemetryValues. The notification info class is looked up once and kept in a static field for
 * the listener to use.
 */
package com.alvero.probes;

import com.sun.management.GcInfo;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.TelemetryValues;
import com.alvero.runtime.AgentNatives;
import com.alvero.runtime.TelemetryThread;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public final class GcPauseCounter {
    @Nullable
    private static Class<?> ourGarbageCollectionNotificationInfoClass;

    @NotNull
    public static List<? extends Counter> setupGcCounters() {
        var result = new ArrayList<Counter>();
        // During shutdown no listener is installed and an empty list is returned.
        if (TelemetryThread.shouldExitNowBecauseOfShutdown("GC counter setup")) {
            return result;
        }
        try {
            var beans = ManagementFactory.getGarbageCollectorMXBeans();
            var listener = new GcListener();

            for (GarbageCollectorMXBean bean : beans) {
                if (!(bean instanceof NotificationEmitter)) {
                    continue;
                }

                var gcName = bean.getName();

                listener.createNamedGcCounter(gcName);

                // The class is loaded through the bean's loader without initialization, and only
                // once, since it is needed only to call its static from method later.
                if (ourGarbageCollectionNotificationInfoClass == null) {
                    ourGarbageCollectionNotificationInfoClass = Class.forName("com.sun.management.GarbageCollectionNotificationInfo", false, bean.getClass().getClassLoader());
                }

                NotificationEmitter emitter = (NotificationEmitter) bean;
                emitter.addNotificationListener(listener, null, null);
                AgentNatives.messageToLogFile("GC counter installed to " + gcName);
            }
            // The total counter comes first, then the per-collector counters in the HashMap's
            // iteration order. If anything in the loop throws, this is skipped and the returned
            // list is empty.
            result.add(listener.myTotalGcCounter);
            result.addAll(listener.myGcName2Counter.values());
        } catch (Throwable exc) {
            AgentNatives.warningToLogFile("GC counter not available", exc);
        }

        return result;
    }

    private static final class GcListener implements NotificationListener {
        @NotNull
        final TotalGcCounter myTotalGcCounter = new TotalGcCounter();

        @NotNull
        final HashMap<Object, NamedGcCounter> myGcName2Counter = new HashMap<>();

        void createNamedGcCounter(@NotNull String gcName) {
            if (gcName == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            } else {
                // Guids run alvero.gc.1, alvero.gc.2, and so on, in bean enumeration order.
                int baseOneIndex = myGcName2Counter.size() + 1;
                myGcName2Counter.put(gcName, new NamedGcCounter(gcName, baseOneIndex));
            }
        }

        @Override
        public void handleNotification(Notification notification, Object handback) {
            // Other notification types from the same emitters are ignored.
            if (!"com.sun.management.gc.notification".equals(notification.getType())) {
                return;
            }

            // The static from(CompositeData) method is invoked with a null receiver to build the
            // info object from the notification's user data. A null result ends handling.
            var info = ReflectionUtilImpl.callMethod1(Asserts.requireNotNull(ourGarbageCollectionNotificationInfoClass), null, "from:(Ljavax/management/openmbean/CompositeData;)Lcom/sun/management/GarbageCollectionNotificationInfo;", notification.getUserData(), null);
            if (info == null) {
                return;
            }
            var gcInfo = ReflectionUtilImpl.callMethod0(info, "getGcInfo");
            if (!(gcInfo instanceof GcInfo)) {
                return;
            }

            var durationMs = ((GcInfo) gcInfo).getDuration();

            var gcName = ReflectionUtilImpl.callMethod0(info, "getGcName");
            // getGcName returns a String, which matches the keys put by createNamedGcCounter. An
            // unknown name still updates the total counter below.
            var gcCounter = myGcName2Counter.get(gcName);
            if (gcCounter != null) {
                // The info object is passed as the call description, so getDetail reads the cause
                // only when this pause is a new maximum.
                gcCounter.updateMs(durationMs, info);
            }
            myTotalGcCounter.updateMs(durationMs, info);

            TelemetryValues.ourGcTotalCollectionCount += 1;
            TelemetryValues.ourGcTotalCollectionTimeMs += durationMs;
        }
    }

    private static class NamedGcCounter extends CallCounter {
        public NamedGcCounter(@NotNull String gcName, int baseOneIndex) {
            super("alvero.gc." + baseOneIndex, "Garbage collectors", gcName);
        }

        @Override
        @Nullable
        public String getDetail(@NotNull Object info) {
            if (info == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            } else {
                // The detail is the collection cause alone, since the collector name is already in
                // this counter's path.
                return (String) ReflectionUtilImpl.callMethod0(info, "getGcCause");
            }
        }
    }

    private static class TotalGcCounter extends CallCounter {
        public TotalGcCounter() {
            super("alvero.gc.total", "Garbage collectors", "All collectors");

            addTags("memory");
        }

        @Override
        @Nullable
        public String getDetail(@NotNull Object info) {
            if (info == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            } else {
                var gcName = ReflectionUtilImpl.callMethod0(info, "getGcName");
                if (gcName == null) {
                    return null;
                }
                var gcCause = ReflectionUtilImpl.callMethod0(info, "getGcCause");
                // For example, name Copy and cause Allocation Failure give Copy (Allocation
                // Failure); a null cause prints as null.
                return gcName + " (" + gcCause + ")";
            }
        }
    }
}
