/*
 * Base for sampled counters: holds a guid, a group/name path and a list of tags. Subclasses decide
 * how a value is pushed for a given definition id. Instances without an explicit guid get a
 * sequential one from a process-wide atomic counter.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

//do not extend this class from outside
public abstract class Counter {
    @NotNull
    private static final AtomicInteger ourNextGuidCounter = new AtomicInteger();
    @NotNull
    private final String myGuid;

    @NotNull
    private final String[] myPath;
    @NotNull
    private final ArrayList<String> myTags = new ArrayList<>();

    public Counter(@Nullable String guid, @NotNull String... groupAndName) {
        if (groupAndName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            // A null guid yields alvero.counter.guid.1 for the first such counter, then .2, and so
            // on, with the sequence shared by all subclasses.
            myGuid = guid != null ? guid : generateCounterGuid();
            // The path array is stored as passed, and getPath returns that same array.
            myPath = groupAndName;
        }
    }

    @NotNull
    public final String[] getPath() {
        String[] result = myPath;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

    @NotNull
    public final String getGuid() {
        String result = myGuid;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

    abstract void setValueAndResetMinMax(int definitionId);

    @NotNull
    private String generateCounterGuid() {
        String result = "alvero.counter.guid." + ourNextGuidCounter.incrementAndGet();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

    /**
     * Returns this so calls chain onto a constructor, as in BasicTelemetry; duplicate tags are
     * kept.
     */
    @NotNull
    final Counter addTags(@NotNull String... tags) {
        if (tags == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            myTags.addAll(Arrays.asList(tags));
            Counter result = this;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            } else {
                return result;
            }
        }
    }

    @NotNull
    final String[] getTags() {
        // Each call returns a new array holding the tags at that moment.
        String[] result = myTags.toArray(new String[0]);
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }
}
