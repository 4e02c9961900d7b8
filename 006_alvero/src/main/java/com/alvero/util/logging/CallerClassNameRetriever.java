/*
 * Finds the class name of the code that called into a given class.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public interface CallerClassNameRetriever {

    @Nullable
    String getCallerClassName(@NotNull String stopClassName);

}
