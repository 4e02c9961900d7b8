/*
 * Names used in the event log: event type names, attribute keys, one-letter record tags,
 * properties common to all events, environment variable names, and keys for serializing errors,
 * exceptions and stack frames. EventWriter reads the three environment keys when it is
 * constructed, writes the session id and cause back after its run event, and blanks all three in
 * endSession. Several keys reuse the same string, for example "pid", "exitCode", "message",
 * "class", "cause" and "id", so a key is unique only within the object it belongs to, not across
 * the whole log.
 */
package com.alvero.probes.youmonitor;

public class EventConstants {
    /**
     * Integer constant; its value is left as given.
     */
    public static final int LOG_VERSION = 20170609;
    public static final String EVENT_RUN = "run";
    public static final String ATTR_LOG_VERSION = "logVersion";
    public static final String ATTR_START_TIME = "startTime";
    public static final String ATTR_PROCESS_INFO = "process";
    public static final String ATTR_PROCESS_INFO_CMD = "cmd";
    public static final String ATTR_PROCESS_INFO_PID = "pid";
    public static final String ATTR_PROCESS_INFO_ENVIRONMENT = "environment";
    public static final String ATTR_PROCESS_INFO_USER = "user";
    public static final String ATTR_SYSTEM_INFO = "system";
    public static final String ATTR_SYSTEM_INFO_HOST_NAME = "hostName";
    public static final String ATTR_SYSTEM_INFO_HOST_ID = "hostId";
    public static final String ATTR_SYSTEM_INFO_OS = "os";
    public static final String ATTR_SYSTEM_INFO_OS_VERSION = "osVersion";
    public static final String ATTR_SYSTEM_INFO_ARCH = "arch";
    public static final String ATTR_SYSTEM_INFO_CPU_COUNT = "cpuCount";
    public static final String ATTR_JAVA_INFO = "java";
    public static final String ATTR_JAVA_INFO_AGENT_VERSION = "agentVersion";
    public static final String ATTR_JAVA_INFO_VM_ARGUMENTS = "vmArguments";
    public static final String ATTR_JAVA_INFO_PROPERTIES = "properties";
    public static final String ATTR_JAVA_INFO_CLASSPATH = "classpath";
    public static final String ATTR_JAVA_INFO_SYSTEM_CLASSPATH = "systemClasspath";
    public static final String ATTR_JAVA_INFO_BOOT_CLASSPATH = "bootClasspath";
    /**
     * These two names are kept distinct; EventWriter.onJvmExit writes EVENT_JVM_EXIT as a point
     * event, and only if a writer already exists.
     */
    public static final String EVENT_JVM_EXIT = "jvmExit";
    public static final String EVENT_EXIT = "shutdownExit";
    public static final String ATTR_EXIT_CODE = "exitCode";
    public static final String ATTR_EXIT_STACK = "stack";
    /**
     * Start and exit records for a process share the "pid" key, so readers pair them by pid value.
     */
    public static final String EVENT_PROCESS_START = "processStart";
    public static final String ATTR_PROCESS_START_PID = "pid";
    public static final String ATTR_PROCESS_START_CMD = "cmd";
    public static final String EVENT_PROCESS_EXIT = "processExit";
    public static final String ATTR_PROCESS_EXIT_PID = "pid";
    public static final String ATTR_PROCESS_EXIT_CODE = "exitCode";
    /**
     * Thread id and name keys; ATTR_THREAD_ID is the same string as PROPERTY_EVENT_ID, so the two
     * must not be written into the same object.
     */
    public static final String EVENT_THREAD_START = "threadStart";
    public static final String ATTR_THREAD_ID = "id";
    public static final String ATTR_THREAD_NAME = "name";
    /**
     * EventWriter's telemetry thread hands the writer to Telemetry once per second; the definition
     * keys describe the records it writes.
     */
    public static final String EVENT_TELEMETRY = "tele";
    public static final String EVENT_TELEMETRY_DEFINITION = "teleDef";
    public static final String ATTR_TELEMETRY_DEFINITION_UID = "uid";
    public static final String ATTR_TELEMETRY_DEFINITION_GUID = "guid";
    public static final String ATTR_TELEMETRY_DEFINITION_NAME = "name";
    public static final String ATTR_TELEMETRY_DEFINITION_RATIO = "ratio";
    /**
     * The heartbeat thread in EventWriter writes this name as a point event every five seconds.
     */
    public static final String EVENT_EMPTY = ""; // used for heartbeats
    public static final String TAG_EVENT_START = "s";
    public static final String TAG_EVENT_END = "e";
    public static final String TAG_EVENT_POINT = "p";
    public static final String TAG_EVENT_MODIFY = "m";
    /**
     * Properties that can accompany any event, as opposed to the ATTR_ keys, which belong to
     * specific event types.
     */
    public static final String PROPERTY_ERROR = "error";
    public static final String PROPERTY_THREAD = "t";
    public static final String PROPERTY_EVENT_ID = "id";
    public static final String PROPERTY_CAUSE = "cause";
    /**
     * Environment variable names: EventWriter's constructor passes REPOSITORY and SESSION to its
     * base class, then sets SESSION to the new session id and CAUSE to the root cause.
     */
    public static final String ENV_KEY_CAUSE = "YOUMONITOR_CAUSE";
    public static final String ENV_KEY_SESSION = "YOUMONITOR_SESSION_ID";
    public static final String ENV_KEY_REPOSITORY = "YOUMONITOR_REPOSITORY";
    /**
     * Error keys come first, then exception keys; ATTR_EXCEPTION_CAUSE lets an exception nest its
     * cause under the same set of keys.
     */
    public static final String ATTR_ERROR_MESSAGE = "message";
    public static final String ATTR_ERROR_EXCEPTION = "exception";
    public static final String ATTR_EXCEPTION_CLASS = "class";
    public static final String ATTR_EXCEPTION_MESSAGE = "message";
    public static final String ATTR_EXCEPTION_STACK = "stack";
    public static final String ATTR_EXCEPTION_CAUSE = "cause";
    /**
     * Keys for each stack trace element inside ATTR_EXCEPTION_STACK.
     */
    public static final String ATTR_STACK_TRACE_ELEMENT_NATIVE = "native";
    public static final String ATTR_STACK_TRACE_ELEMENT_LINE = "line";
    public static final String ATTR_STACK_TRACE_ELEMENT_FILE = "file";
    public static final String ATTR_STACK_TRACE_ELEMENT_METHOD = "method";
    public static final String ATTR_STACK_TRACE_ELEMENT_CLASS = "class";
}
