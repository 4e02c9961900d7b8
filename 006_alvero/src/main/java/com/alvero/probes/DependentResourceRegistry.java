package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * Registry of resources which belong to resources of a parent registry.
 *
 * @param <T> Type of resource to register
 * @param <P> Type of resources which hold this type of resource.
 */
public class DependentResourceRegistry<T, P> extends ResourceRegistry<T, P> {
    public DependentResourceRegistry(@NotNull ResourceRegistry<P, ?> parent, @NotNull String resourceTableName, @Nullable String resourceIdentifierColumnName) {
        // The probe class is inherited from the parent registry.
        super(parent.myProbeClass, parent, resourceTableName, resourceIdentifierColumnName);
    }

    public long openOnEnter() {
        return openOnEnterImpl();
    }

    public void openOnExit(long resourceID, @Nullable String resourceName, @Nullable T resource, @NotNull P parentResource, @Nullable Throwable exception, @NotNull FailedEventPolicy policy) {
        if (parentResource == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        } else if (policy == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        } else {
            openOnExitImpl(resourceID, resourceName, resource, parentResource, exception, policy);
        }
    }
}
