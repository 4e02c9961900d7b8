/*
 * Records why a call failed, as a throwable, a message or both. The two are set independently, so
 * failed() is true when either is non-null, and fail(null) clears only its own field.
 */
package com.alvero.probes;

import com.alvero.asserts.Nullable;

/**
 * Holds the reason of event failure.
 */
public class CallStatus {
    @Nullable
    private Throwable myThrowable = null;

    @Nullable
    private String myFailureMessage;

    public void fail(@Nullable Throwable throwable) {
        myThrowable = throwable;
    }

    public void fail(@Nullable String message) {
        myFailureMessage = message;
    }

    @Nullable
    public Throwable getThrowable() {
        return myThrowable;
    }

    public boolean failed() {
        return myThrowable != null || myFailureMessage != null;
    }

    @Override
    public String toString() {
        return "CallStatus{" + myFailureMessage + ";" + myThrowable + "}";
    }
}
