/*
 * Event names, field keys and status texts written by the TestNG probes. SUITE_NAME and TEST_NAME
 * share the key "name". The four status strings are the values TestNg.getStatusText returns for
 * codes 1 to 4.
 */
package com.alvero.probes.youmonitor;

public final class TestNgConstants {
  public static final String TEST_SUITE = "testngSuite";
  public static final String TEST_TEST = "testngTest";
  public static final String TEST_METHOD = "testngMethod";
  public static final String TEST_CONFIG = "testngConfig";
  public static final String CLASS_NAME = "class";
  public static final String CONFIGURATION_KIND = "kind";
  public static final String METHOD_NAME = "method";
  public static final String STATUS = "status";
  public static final String SUITE_NAME = "name";
  public static final String TEST_NAME = "name";

  public static final String TEST_STATUS_SUCCESS = "STATUS_SUCCESS";
  public static final String TEST_STATUS_SKIP = "STATUS_SKIP";
  public static final String TEST_STATUS_FAILURE = "STATUS_FAILURE";
  public static final String TEST_STATUS_SUCCESS_PERCENTAGE_FAILURE = "STATUS_SUCCESS_PERCENTAGE_FAILURE";
}
