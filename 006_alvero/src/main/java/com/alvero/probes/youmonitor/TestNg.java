/*
 * Probes on TestNG runner methods turn suite, test, test-method and configuration-method lifecycle
 * calls into start and end events on the shared EventWriter. Each probe's onEnter runs when the
 * matched method is entered and reads TestNG objects only by reflection, through
 * ProbeReflectionHelper and ReflectionUtil. Start events carry names, class and method names. End
 * events carry a status text and, for methods and configurations, the result's throwable. Several
 * patterns per probe cover different TestNG class layouts, and the two configuration probes differ
 * only in where the boolean argument sits before sharing one handler.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.This;
import com.alvero.util.Strings;

public class TestNg {
  /**
   * Status codes as read from the test result: getStatusText maps 1 to 4 to text, and 16 marks a
   * method that has just started.
   */
  private static final int STATUS_SUCCESS = 1;
  private static final int STATUS_FAILURE = 2;
  private static final int STATUS_SKIP = 3;
  private static final int STATUS_SUCCESS_PERCENTAGE_FAILURE = 4;
  private static final int STATUS_STARTED = 16;

  //org.testng.SuiteRunner.invokeListeners(boolean) - start suite
  //org.testng.TestRunner.fireEvent(boolean started) - start run test + all before/after

  @MethodPattern("org.testng.SuiteRunner:invokeListeners(boolean)")
  public static final class SuiteRunner_invokeListeners_Probe {
    public static void onEnter(@This @NotNull Object suiteRunner,
                               @Param(1) boolean isStart) {
      EventWriter writer = EventWriter.getInstance();
      // The boolean argument tells start from end. The start event carries the suite name, or an
      // empty string when the runner object is null.
      if (isStart) {
        writer.startEvent(TestNgConstants.TEST_SUITE)
          .append(TestNgConstants.SUITE_NAME, callGetName(suiteRunner))
          .flush();
      } else {
        writer.endEvent(TestNgConstants.TEST_SUITE).flush();
      }
    }
  }

  @MethodPattern("org.testng.TestRunner:fireEvent(boolean)")
  public static final class TestRunner_fireEvent_Probe {
    public static void onEnter(@This @NotNull Object testRunner,
                               @Param(1) boolean isStart) {
      EventWriter writer = EventWriter.getInstance();
      if (isStart) {
        // The test name is taken from the runner's m_xmlTest field read by reflection; a null
        // field gives an empty name.
        Object test = ReflectionUtil.getFieldValue(testRunner, "m_xmlTest");
        writer.startEvent(TestNgConstants.TEST_TEST)
          .append(TestNgConstants.TEST_NAME, callGetName(test))
          .flush();
      } else {
        writer.endEvent(TestNgConstants.TEST_TEST).flush();
      }
    }
  }

  @MethodPattern(value = {
      "org.testng.internal.TestInvoker:runTestResultListener(org.testng.ITestResult)",
      "org.testng.internal.Invoker:runTestListeners(org.testng.ITestResult)"
  })
  public static final class Invoker_runTestListeners_Probe {
    public static void onEnter(@NotNull @Param(1) Object testResult) {
      final Integer status = ProbeReflectionHelper.iTestResultGetStatus(testResult);
      final Object method = ProbeReflectionHelper.iTestResultGetMethod(testResult);
      // A result without method or status, or whose method has no real class, produces no event at
      // all.
      if (method == null || status == null) return;

      final Class realClass = ProbeReflectionHelper.iTestNGMethodGetRealClass(method);
      if (realClass == null) return;

      final String methodName = ProbeReflectionHelper.iTestNGMethodGetMethodName(method);
      final String className = realClass.getName();

      EventWriter writer = EventWriter.getInstance();
      // Status 16 opens the method event. Skip (3) closes it and repeats the class and method
      // names. Every other code closes it through the throwable-aware endEvent without those
      // names.
      if (status == STATUS_STARTED) {
        writer.startEvent(TestNgConstants.TEST_METHOD)
            .append(TestNgConstants.CLASS_NAME, className)
            .append(TestNgConstants.METHOD_NAME, methodName)
            .flush();
      } else if (status == STATUS_SKIP) {
        writer.endEvent(TestNgConstants.TEST_METHOD)
            .append(TestNgConstants.CLASS_NAME, className)
            .append(TestNgConstants.METHOD_NAME, methodName)
            .append(TestNgConstants.STATUS, getStatusText(status))
            .flush();
      } else {
        Throwable t = ProbeReflectionHelper.iTestResultGetThrowable(testResult);
        //can be null
        EventWriterBase.Event evt = writer.endEvent(TestNgConstants.TEST_METHOD, t);
        // For codes outside 1 to 4, getStatusText returns null, and that null is what is passed as
        // the status.
        evt.append(TestNgConstants.STATUS, getStatusText(status));
        // A failure that reported no throwable still gets the error text "Test failed" on its end
        // event.
        if (status == STATUS_FAILURE && t == null) {
          evt.setError("Test failed", null);
        }
        evt.flush();
      }
    }
  }

  /** org.testng.IConfigurationListener */
  @MethodPattern({
        "org.testng.internal.ConfigInvoker:runConfigurationListeners(org.testng.ITestResult, org.testng.ITestNGMethod, boolean)"
    })
    public static final class Invoker_runConfigListeners_3_Probe {
      public static void onEnter(@NotNull @Param(1) Object testResult, @Param(3) boolean before) {
          // Here the boolean is the third argument; the two-argument variants below take it
          // second.
          runConfigurationListenersImpl(testResult, before);
      }
    }

  @MethodPattern({
      "org.testng.internal.ConfigInvoker:runConfigurationListeners(org.testng.ITestResult, boolean)",
      "org.testng.internal.Invoker:runConfigurationListeners(org.testng.ITestResult, boolean)"
  })
  public static final class Invoker_runConfigListeners_2_Probe {
    public static void onEnter(@NotNull @Param(1) Object testResult, @Param(2) boolean before) {
        runConfigurationListenersImpl(testResult, before);
    }
  }

  /**
   * A true before opens a config event with class, method and configuration kind. Otherwise the
   * event is closed with the result's throwable and status text. Methods that report none of the
   * ten before/after kinds are skipped, both on start and on end.
   */
  private static void runConfigurationListenersImpl(Object testResult, @Param(2) boolean before) {
    final Object method = ProbeReflectionHelper.iTestResultGetMethod(testResult);
    final Integer status = ProbeReflectionHelper.iTestResultGetStatus(testResult);
    if (method == null || status == null) return;

    final Class<?> realClass = ProbeReflectionHelper.iTestNGMethodGetRealClass(method);
    final String kind = getConfigurationKind(method);
    if (realClass == null || kind == null) return;

    final String methodName = ProbeReflectionHelper.methodSourceGetMethodName(method);
    final String className = realClass.getName();

    EventWriter writer = EventWriter.getInstance();
    if (before) {
      writer.startEvent(TestNgConstants.TEST_CONFIG)
          .append(TestNgConstants.CLASS_NAME, className)
          .append(TestNgConstants.METHOD_NAME, methodName)
          .append(TestNgConstants.CONFIGURATION_KIND, kind)
          .flush();
    } else {
      writer.endEvent(TestNgConstants.TEST_CONFIG, ProbeReflectionHelper.iTestResultGetThrowable(testResult))
          .append(TestNgConstants.STATUS, getStatusText(status))
          .flush();
    }
  }

  @Nullable
  private static String getStatusText(final int status) {
    // STATUS_STARTED (16) and any unknown code fall to null.
    switch (status) {
      case STATUS_SUCCESS:
        return TestNgConstants.TEST_STATUS_SUCCESS;
      case STATUS_FAILURE:
        return TestNgConstants.TEST_STATUS_FAILURE;
      case STATUS_SKIP:
        return TestNgConstants.TEST_STATUS_SKIP;
      case STATUS_SUCCESS_PERCENTAGE_FAILURE:
        return TestNgConstants.TEST_STATUS_SUCCESS_PERCENTAGE_FAILURE;
      default:
        return null;
    }
  }

  @Nullable
  private static String getConfigurationKind(@NotNull Object method) {
    // BeforeSuite isBeforeSuiteConfiguration
    // BeforeTest isBeforeTestConfiguration
    // BeforeClass isBeforeClassConfiguration
    // BeforeGroups isBeforeGroupsConfiguration
    // BeforeMethod isBeforeMethodConfiguration

    // AfterSuite isAfterSuiteConfiguration
    // AfterTest isAfterTestConfiguration
    // AfterClass isAfterClassConfiguration
    // AfterGroups isAfterGroupsConfiguration
    // AfterMethod isAfterMethodConfiguration

    if (callBoolean(method, "isBeforeSuiteConfiguration")) return "@BeforeSuite";
    if (callBoolean(method, "isBeforeTestConfiguration")) return "@BeforeTest";
    if (callBoolean(method, "isBeforeClassConfiguration")) return "@BeforeClass";
    if (callBoolean(method, "isBeforeGroupsConfiguration")) return "@BeforeGroups";
    if (callBoolean(method, "isBeforeMethodConfiguration")) return "@BeforeMethod";

    if (callBoolean(method, "isAfterSuiteConfiguration")) return "@AfterSuite";
    if (callBoolean(method, "isAfterTestConfiguration")) return "@AfterTest";
    if (callBoolean(method, "isAfterClassConfiguration")) return "@AfterClass";
    if (callBoolean(method, "isAfterGroupsConfiguration")) return "@AfterGroups";
    if (callBoolean(method, "isAfterMethodConfiguration")) return "@AfterMethod";
    return null;
  }

  /**
   * Anything but a Boolean true, including a null result from the reflective call, counts as
   * false.
   */
  private static boolean callBoolean(@NotNull Object obj, @NotNull String methodName) {
    Object o = ReflectionUtil.callMethod0(obj, methodName);
    return o instanceof Boolean && ((Boolean) o).booleanValue();
  }

  @NotNull
  private static String callGetName(@Nullable Object obj) {
    // A null target gives an empty string without any reflective call.
    if (obj == null)
      return "";
    return Strings.notNull((String) ReflectionUtil.callMethod0(obj, "getName"));
  }
}
