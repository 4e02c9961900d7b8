/*
 * Registry for top-level resources that fixes the second superclass argument and the fourth
 * openOnExitImpl argument to null. Callers therefore supply only the probe, table and column
 * names, the event id and the opened resource, and the enter and exit steps go straight to the
 * superclass implementation.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class MasterResourceRegistry<T> extends ResourceRegistry<T, Object> {
  public MasterResourceRegistry(@NotNull final Class<?> probe,
                                @NotNull final String resourceTableName,
                                @Nullable final String resourceIdentifierColumnName) {
    super(probe, null, resourceTableName, resourceIdentifierColumnName);
  }

  public long openOnEnter() {
    return openOnEnterImpl();
  }

  public void openOnExit(final long eventId,
                         @Nullable final String methodName,
                         @Nullable final T resource,
                         @Nullable final Throwable error,
                         @NotNull final FailedEventPolicy stateOnError) {
    openOnExitImpl(eventId, methodName, resource, null, error, stateOnError);
  }
}
