package com.alvero.probes;

/**
 * Default action for events which have failed (exception was thrown during call execution for instance).
 */
public enum FailedEventPolicy {
    /**
     * The failed event is dropped.
     */
    DISCARD,
    /**
     * The failed event is kept.
     */
    RECORD,
}
