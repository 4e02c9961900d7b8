/*
 * Event type names and field keys shared by the JUnit probes, written as short strings into the
 * event records.
 */
package com.alvero.probes.youmonitor;

public final class JUnitTestsConstants {
    // Event types
    public static final String TEST_SUITE = "junitSuite";
    public static final String TEST_BEFORE = "junitBefore";
    public static final String TEST_METHOD = "junitTest";
    public static final String TEST_AFTER = "junitAfter";

    // JUnit test event fields
    public static final String CLASS_NAME = "class";
    public static final String SUITE_NAME = "name";
    public static final String METHOD_NAME = "method";
    public static final String IGNORED_REASON = "ignored";
    public static final String ABORT_CAUSE = "aborted";
}
