/*
 * Finds the caller by scanning a freshly captured stack trace for the frames of the stop class and
 * returning the first class name seen after them.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class CallerClassNameRetrieverJava7Impl implements CallerClassNameRetriever {

    @Override
    @Nullable
    public String getCallerClassName(@NotNull String stopClassName) {
        StackTraceElement[] trace = new Exception().getStackTrace();

        boolean stopClassReached = false;
        for (StackTraceElement traceElement : trace) {
            String name = traceElement.getClassName();
            boolean stopClass = stopClassName.equalsIgnoreCase(name);
            stopClassReached |= stopClass;
            // Frames are ordered innermost first. For example, with the frames [Impl, Logger,
            // Logger, Foo] and the stop class Logger, the Impl frame is passed over, the Logger
            // frames are skipped, and Foo is returned. The result is null if the stop class never
            // appears or nothing follows it.
            if (stopClassReached && !stopClass) {
                return name;
            }
        }
        return null;
    }

}
