/*
 * Event backend contract: non-null session, log and event ids, and a write that may throw
 * IOException.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;

import java.io.IOException;

public interface Storage {
    @NotNull
    String getSessionId();

    @NotNull
    String getLogId();

    @NotNull
    String getEventId();

    void write(@NotNull EventWriterBase.Event event) throws IOException;
}
