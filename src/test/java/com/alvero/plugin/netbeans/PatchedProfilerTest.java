package com.alvero.plugin.netbeans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.util.Lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J2EE servers: the plug-in swaps the default lookup's Profiler for its wrapper, which delegates
 * while enabled and stands in for the IDE's profiler otherwise.
 */
@Tag("netbeans")
class PatchedProfilerTest {

    @AfterEach
    void enable() {
        PatchedProfiler.enabled = true;
    }

    @Test
    void swapsTheLookupsProfilerAndDelegatesWhileEnabled() {
        RecordingProfiler original = (RecordingProfiler) Lookup.getDefault().lookup(Profiler.class);
        assertTrue(PatchedProfiler.patchLookup());
        Profiler patched = Lookup.getDefault().lookup(Profiler.class);
        assertTrue(patched instanceof PatchedProfiler, String.valueOf(patched));
        // patching again keeps the one wrapper
        assertTrue(PatchedProfiler.patchLookup());
        assertSame(patched, Lookup.getDefault().lookup(Profiler.class));

        assertEquals(7, patched.getState());
        patched.attachProfiler(Collections.emptyMap());
        assertEquals(1, original.attached);

        PatchedProfiler.enabled = false;
        assertEquals(3, patched.getState());
        assertTrue(patched.attachProfiler(Collections.emptyMap()));
        assertEquals(1, original.attached);
        ProgressObject stop = patched.shutdown();
        assertSame(patched, stop);
        List<ProgressEvent> events = new ArrayList<>();
        stop.addProgressListener(events::add); // the completed stop is replayed to a late listener
        long deadline = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) Thread.yield();
        assertEquals(CommandType.STOP, events.get(0).getDeploymentStatus().getCommand());
        assertTrue(events.get(0).getDeploymentStatus().isCompleted());
    }
}
