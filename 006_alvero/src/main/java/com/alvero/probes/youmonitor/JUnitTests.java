/*
 * Probes hooked into JUnit 3, JUnit 4 and the JUnit platform launcher turn test-framework calls
 * into start and end events for suites, setup, teardown and test methods. All events go through
 * the shared EventWriter instance. Where onEnter returns a boolean, it reaches onExit as the
 * @OnEnterResult parameter, so an end event is written only if a start was. A per-thread nesting
 * counter lets only the outermost test entry and exit emit events when the TestCase.runBare and
 * RunNotifier paths both see the same test. RunNotifier failures are attached with modifyEvent on
 * the test-method type instead of being written as a start or end.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ClassRef;
import com.alvero.probes.InstanceOf;
import com.alvero.probes.MethodName;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Param;
import com.alvero.probes.This;
import com.alvero.probes.ThrownException;
import com.alvero.util.Util;

import java.lang.annotation.Annotation;
import java.util.Set;

import static com.alvero.probes.youmonitor.JUnitTestsConstants.ABORT_CAUSE;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.CLASS_NAME;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.IGNORED_REASON;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.METHOD_NAME;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.SUITE_NAME;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.TEST_AFTER;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.TEST_BEFORE;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.TEST_METHOD;
import static com.alvero.probes.youmonitor.JUnitTestsConstants.TEST_SUITE;

@SuppressWarnings("unused")
public final class JUnitTests {
    /*
     * Counts nested test entries per thread. Only the outermost test entering and exiting is processed.
     */
    private static final ThreadLocal<int[]> ourNestedTestCounter = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * A one-element array lets the count change in place without calling set on the ThreadLocal.
     * The method returns true only if the count was zero before the increment: a first entry goes
     * 0 to 1 and reports true, and a nested one goes 1 to 2 and reports false.
     */
    private static boolean enterTest() {
        return ourNestedTestCounter.get()[0]++ == 0;
    }

    /**
     * The count is decremented first, so an exit is outermost only if it brings the count back to
     * zero. With two nested entries, the inner exit goes 2 to 1 (false) and the outer exit goes 1
     * to 0 (true).
     */
    private static boolean exitTest() {
        return --ourNestedTestCounter.get()[0] == 0;
    }

    /**
     * Probe for JUnit 3 style setUp() methods. onEnter returns whether the class descends from
     * junit.framework.TestCase, and onExit uses that result to decide on an end event, so
     * non-TestCase classes produce no events at all.
     */
    @MethodPattern({"*Test:setUp()", "-*:@org.junit.Before *()"})
    public static final class Old_SetUp_Probe {
        public static boolean onEnter(@ClassRef Class<?> testClass, @MethodName String methodName) {
            if (!isTestCaseClass(testClass))
                return false;
            handleEnter(testClass.getName(), TEST_BEFORE, methodName);
            return true;
        }

        public static void onExit(@OnEnterResult boolean isTestCase, @ThrownException @Nullable Throwable e) {
            if (isTestCase)
                handleExit(TEST_BEFORE, e);
        }
    }

    /**
     * Same gating as the setUp probe, applied to tearDown() and reported under the after-test
     * event type.
     */
    @MethodPattern({"*Test:tearDown()", "-*:@org.junit.After *()"})
    public static final class Old_TearDown_Probe {
        public static boolean onEnter(@ClassRef Class<?> testClass, @MethodName String methodName) {
            if (!isTestCaseClass(testClass))
                return false;
            handleEnter(testClass.getName(), TEST_AFTER, methodName);
            return true;
        }

        public static void onExit(@OnEnterResult boolean isTestCase, @ThrownException @Nullable Throwable e) {
            if (isTestCase)
                handleExit(TEST_AFTER, e);
        }
    }

    /**
     * Walks the superclass chain comparing class names to junit.framework.TestCase. Classes inside
     * junit.framework itself, including TestCase, are rejected first. Any Throwable raised while
     * inspecting the class yields false, so the probe skips the class instead of disturbing the
     * test.
     */
    private static boolean isTestCaseClass(Class<?> testClass) {
        try {
            if (testClass.getName().startsWith("junit.framework."))
                return false;
            for (Class<?> aClass = testClass; aClass != null; aClass = aClass.getSuperclass()) {
                if ("junit.framework.TestCase".equals(aClass.getName()))
                    return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Wraps each JUnit 3 TestSuite.run call in a suite event whose name is read reflectively
     * through getName. The end is written on every exit, so nested suites produce nested suite
     * events.
     */
    @MethodPattern("junit.framework.TestSuite:run(junit.framework.TestResult)")
    public static final class TestSuite_run_Probe {
        public static void onEnter(@This final Object testSuite) {
            final EventWriter writer = EventWriter.getInstance();
            writer.startEvent(TEST_SUITE)
                    .append(CLASS_NAME, testSuite.getClass().getName())
                    .append(SUITE_NAME, Util.getStringViaInstanceMethod(testSuite, "getName"))
                    .flush();
        }

        public static void onExit() {
            final EventWriter writer = EventWriter.getInstance();
            writer.endEvent(TEST_SUITE).flush();
        }
    }

    /**
     * JUnit 3 test bodies: getName on the TestCase gives the test method name. The nesting counter
     * stops a runBare reached inside an already reported test from emitting a second pair of
     * events.
     */
    @MethodPattern("junit.framework.TestCase:runBare()")
    public static final class TestCase_run_Probe {
        public static void onEnter(@This final Object testCase) {
            if (!enterTest())
                return;
            final String className = testCase.getClass().getName();
            final String methodName = Util.getStringViaInstanceMethod(testCase, "getName");
            handleEnter(className, TEST_METHOD, methodName);
        }

        public static void onExit(@ThrownException @Nullable Throwable e) {
            if (!exitTest())
                return;
            handleExit(TEST_METHOD, e);
        }
    }

    @MethodPattern("*:@org.junit.Before *()")
    public static final class SetUp_Probe {
        public static void onEnter(@ClassRef Class<?> testClass, @MethodName String methodName) {
            handleEnter(testClass.getName(), TEST_BEFORE, methodName);
        }

        public static void onExit(@ThrownException @Nullable Throwable e) {
            handleExit(TEST_BEFORE, e);
        }
    }

    @MethodPattern("*:@org.junit.After *()")
    public static final class TearDown_Probe {
        public static void onEnter(@ClassRef Class<?> testClass, @MethodName String methodName) {
            handleEnter(testClass.getName(), TEST_AFTER, methodName);
        }

        public static void onExit(@ThrownException @Nullable Throwable e) {
            handleExit(TEST_AFTER, e);
        }
    }

    @MethodPattern("org.junit.runner.notification.RunNotifier:fireTestStarted(org.junit.runner.Description)")
    public static final class RunNotifier_testStarted_Probe {
        /**
         * Runs after fireTestStarted returns. Example: the display name "testFoo(com.x.FooTest)"
         * gives openIndex 7 and closeIndex 21, so methodName is "testFoo" and className is
         * "com.x.FooTest".
         */
        public static void onReturn(@Param(1) final Object description) {
            if (!enterTest())
                return;
            final String displayName = Util.getStringViaInstanceMethod(description, "getDisplayName");
            // Display name of a test method is in form "<methodName>(<classname>)"
            final int openIndex = displayName.indexOf('(');
            final int closeIndex = displayName.indexOf(')');
            // A name without a parenthesised class part, or with ')' before '(', produces no start
            // event.
            if (openIndex == -1 || closeIndex == -1 || openIndex > closeIndex)
                return;
            final String methodName = displayName.substring(0, openIndex);
            final String className = displayName.substring(openIndex + 1, closeIndex);
            handleEnter(className, TEST_METHOD, methodName);
        }
    }

    @MethodPattern("org.junit.runner.notification.RunNotifier:fireTestFinished(org.junit.runner.Description)")
    public static final class RunNotifier_testFinished_Probe {
        /**
         * The counter is decremented before the display name is checked, keeping it paired with
         * the increment done when the test started.
         */
        public static void onEnter(@Param(1) final Object description) {
            if (!exitTest())
                return;
            final String displayName = Util.getStringViaInstanceMethod(description, "getDisplayName");
            // Display name of a test method is in form "<methodName>(<classname>)"
            final int openIndex = displayName.indexOf('(');
            final int closeIndex = displayName.indexOf(')');
            if (openIndex == -1 || closeIndex == -1 || openIndex > closeIndex)
                return;
            // No exception is passed here, because failures arrive separately through
            // fireTestFailure and are attached by the failure probe.
            handleExit(TEST_METHOD, null);
        }
    }

    @MethodPattern({
            "org.junit.runner.notification.RunNotifier:fireTestFailure(org.junit.runner.notification.Failure)",
            "org.junit.runner.notification.RunNotifier:fireTestAssumptionFailed(org.junit.runner.notification.Failure)"
    })
    public static final class RunNotifier_testFailure_Probe {
        // Handles both real failures and assumption failures. The Throwable from
        // Failure.getException is applied to the test-method event through modifyEvent.
        public static void onEnter(@Param(1) final Object failure) {
            final EventWriter writer = EventWriter.getInstance();
            writer.modifyEvent(TEST_METHOD, (Throwable) Util.callInstanceMethod(failure, "getException")).flush();
        }
    }

    @MethodPattern("org.junit.runner.notification.RunNotifier:fireTestIgnored(org.junit.runner.Description)")
    public static final class RunNotifier_testIgnored_Probe {
        /**
         * Ignored tests never run, so the counter is not touched and the start and end events are
         * written back to back. The reason is the value of an org.junit.Ignore annotation found in
         * the description's fAnnotations field. It stays an empty string if that array is null or
         * holds no such annotation.
         */
        public static void onEnter(@Param(1) final Object description) {
            final String displayName = Util.getStringViaInstanceMethod(description, "getDisplayName");
            // Display name of a test method is in form "<methodName>(<classname>)"
            final int openIndex = displayName.indexOf('(');
            final int closeIndex = displayName.indexOf(')');
            if (openIndex == -1 || closeIndex == -1 || openIndex > closeIndex)
                return;
            final String methodName = displayName.substring(0, openIndex);
            final String className = displayName.substring(openIndex + 1, closeIndex);
            final Annotation[] annotations = (Annotation[]) Util.getInstanceField(description, "fAnnotations");
            String reason = "";
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().getName().equals("org.junit.Ignore")) {
                        reason = Util.getStringViaInstanceMethod(annotation, "value");
                        break;
                    }
                }
            }
            final EventWriter writer = EventWriter.getInstance();
            writer.startEvent(TEST_METHOD)
                    .append(CLASS_NAME, className)
                    .append(METHOD_NAME, methodName)
                    .flush();
            writer.endEvent(TEST_METHOD)
                    .append(IGNORED_REASON, reason)
                    .flush();
        }
    }

    @MethodPattern("*:run(org.junit.runner.notification.RunNotifier)")
    @InstanceOf("org.junit.runners.Suite")
    public static final class Suite_run_Probe {
        /**
         * Returns whether a start event was written, and onExit uses this to decide whether to
         * write the matching end.
         */
        public static boolean onEnter(@This final Object runner) {
            final Object description = Util.callInstanceMethod(runner, "getDescription");
            final EventWriter writer = EventWriter.getInstance();

            final String className = Util.getStringViaInstanceMethod(description, "getClassName");
            final String displayName = Util.getStringViaInstanceMethod(description, "getDisplayName");

            // A temporal hack to detect anonymous suites
            if (className.equals("null") && displayName.equals("null"))
                return false;

            writer.startEvent(TEST_SUITE)
                    .append(CLASS_NAME, className)
                    .append(SUITE_NAME, displayName)
                    .flush();
            return true;
        }

        public static void onExit(@OnEnterResult boolean shouldWriteEnd) {
            if (!shouldWriteEnd)
                return;
            final EventWriter writer = EventWriter.getInstance();
            writer.endEvent(TEST_SUITE).flush();
        }
    }

    // JUnit platform launcher ExecutionListenerAdapter event handling

    @MethodPattern("org.junit.platform.launcher.core.ExecutionListenerAdapter:executionStarted(org.junit.platform.engine.TestDescriptor)")
    public static final class ExecutionListenerAdapter_executionStarted_Probe {
        /**
         * A start event is written only for platform TEST descriptors that have a MethodSource and
         * do not come from the vintage engine. Containers and other sources are ignored.
         */
        public static void onEnter(@Param(1) Object descriptor) {
            final Object source = getJUnit5TestMethodSource(descriptor);
            if (source == null)
                return;
            final EventWriter writer = EventWriter.getInstance();
            writer.startEvent(TEST_METHOD)
                    .append(CLASS_NAME, ProbeReflectionHelper.methodSourceGetClassName(source))
                    .append(METHOD_NAME, ProbeReflectionHelper.methodSourceGetMethodName(source))
                    .flush();
        }
    }

    @MethodPattern("org.junit.platform.launcher.core.ExecutionListenerAdapter:executionSkipped(org.junit.platform.engine.TestDescriptor, java.lang.String)")
    public static final class ExecutionListenerAdapter_executionSkipped_Probe {
        public static void onEnter(@Param(1) Object descriptor, @Param(2) String reason) {
            reportSkipped(descriptor, reason);
        }
    }

    /**
     * A descriptor that is itself a method-sourced test gets an immediate start and end carrying
     * the skip reason. Whatever the descriptor is, the recursion then visits every child, so
     * skipping a class container reports each of its test methods.
     */
    private static void reportSkipped(@Nullable Object descriptor, @Nullable String reason) {
        final Object methodSource = getJUnit5TestMethodSource(descriptor);
        if (methodSource != null) {
            final EventWriter writer = EventWriter.getInstance();
            writer.startEvent(TEST_METHOD)
                    .append(CLASS_NAME, ProbeReflectionHelper.methodSourceGetClassName(methodSource))
                    .append(METHOD_NAME, ProbeReflectionHelper.methodSourceGetMethodName(methodSource))
                    .flush();
            writer.endEvent(TEST_METHOD)
                    .append(IGNORED_REASON, reason)
                    .flush();
        }

        // Skipping a container skips all its children, so report each of them as skipped too
        final Set<?> children = ProbeReflectionHelper.testDescriptorGetChildren(descriptor);
        if (children != null) {
            for (Object child : children)
                reportSkipped(child, reason);
        }
    }

    @MethodPattern("org.junit.platform.launcher.core.ExecutionListenerAdapter:executionFinished(org.junit.platform.engine.TestDescriptor, org.junit.platform.engine.TestExecutionResult)")
    public static final class ExecutionListenerAdapter_executionFinished_Probe {
        /**
         * The outcome is taken by name from the status enum. SUCCESSFUL writes a plain end and
         * ABORTED appends the abort cause. Any other value, including FAILED or a missing status
         * read as an empty string, marks the end event as an error with the status name and any
         * throwable.
         */
        public static void onEnter(@Param(1) Object descriptor, @Param(2) Object result) {
            final Object source = getJUnit5TestMethodSource(descriptor);
            if (source == null)
                return;
            final Enum<?> status = (Enum<?>) ProbeReflectionHelper.testExecutionResultGetStatus(result);
            final String statusName = (status != null) ? status.name() : "";
            final Object throwableOptional = ProbeReflectionHelper.testExecutionResultGetThrowable(result);
            final Throwable throwable = (Throwable) ProbeReflectionHelper.optionalOrElse(throwableOptional, null);
            final EventWriter writer = EventWriter.getInstance();
            final EventWriterBase.Event event = writer.endEvent(TEST_METHOD);
            if (statusName.equals("ABORTED")) {
                event.appendError(ABORT_CAUSE, statusName, throwable);
            } else if (!statusName.equals("SUCCESSFUL")) {
                event.setError(statusName, throwable);
            }
            event.flush();
        }
    }

    @Nullable
    private static Object getJUnit5TestMethodSource(@Nullable Object descriptor) {
        final Enum<?> type = (Enum<?>) ProbeReflectionHelper.testDescriptorGetType(descriptor);
        final boolean isTest = (type != null && type.name().equals("TEST"));
        if (!isTest)
            return null;
        final Object uniqueId = ProbeReflectionHelper.testDescriptorGetUniqueId(descriptor);
        final Object engineIdOptional = ProbeReflectionHelper.uniqueIdGetEngineId(uniqueId);
        final String engineId = (String) ProbeReflectionHelper.optionalOrElse(engineIdOptional, null);
        // Vintage-engine tests run through JUnit 4 runners, so the RunNotifier probes already
        // report them.
        if ("junit-vintage".equals(engineId))
            return null;
        final Object sourceOptional = ProbeReflectionHelper.testDescriptorGetSource(descriptor);
        final Object source = ProbeReflectionHelper.optionalOrElse(sourceOptional, null);
        if (source == null)
            return null;
        if (!source.getClass().getName().equals("org.junit.platform.engine.support.descriptor.MethodSource"))
            return null;
        return source;
    }

    /**
     * Shared start writer: every enter path records the class name and method name under the given
     * event type.
     */
    private static void handleEnter(@NotNull String className, @NotNull String eventType, @NotNull String method) {
        final EventWriter writer = EventWriter.getInstance();
        writer.startEvent(eventType)
                .append(CLASS_NAME, className)
                .append(METHOD_NAME, method)
                .flush();
    }

    /**
     * Closes the given event type and passes along the exception, which is null when the method
     * completed normally.
     */
    private static void handleExit(@NotNull String eventType, @Nullable Throwable exception) {
        final EventWriter writer = EventWriter.getInstance();
        writer.endEvent(eventType, exception).flush();
    }
}
