/*
 * Builds a fixed catalog of help topics as static final HelpLink constants, and all callers share
 * each one once its class has initialized. Constants declared directly in HelpTopics use the
 * one-argument HelpLink constructor and carry only a topic id. The four nested classes pass one of
 * the four private path strings as a second argument, so the same id can stand for a different
 * link in each group. There are no methods: callers read the constants by qualified name, and
 * whatever is done with an id and a path happens inside HelpLink.
 */
package com.alvero.help;

import com.alvero.checks.NotNull;

/**
 * Serves only as a holder of constants and declares no methods or instance fields, so nothing here
 * depends on creating an instance. The top-level constants are initialized together when
 * HelpTopics initializes. Reading one of them does not initialize any nested class, because each
 * static nested class has its own initialization, which runs on the first use of its own members.
 */
public class HelpTopics {
  /**
   * Private to HelpTopics, yet readable from the nested classes, because Java lets nested classes
   * reach private members of their enclosing class; in this file only JavaHelpTopics passes it. It
   * is a static final String set from a literal, so it is a compile-time constant. Its value is
   * therefore inlined where it is used and is already available when the JavaHelpTopics fields are
   * constructed, whatever order the classes initialize in.
   */
  @NotNull private static final String JAVA_HELP_PATH = "/docs/java-profiler/2026.3/help";
  /**
   * Passed as the second constructor argument by every DotNetHelpTopics constant, and by nothing
   * else in this file. Like the other three path strings, it starts with a slash and has no
   * trailing slash. Any code that joins it to a topic id gets no separator from this string.
   */
  @NotNull private static final String DOTNET_HELP_PATH = "/docs/dotnet-profiler/2026.3/help";
  /**
   * Changing this one string retargets all thirty-eight YouMonitorHelpTopics links together. Each
   * of them passes this field rather than its own copy of the text, so the other three groups stay
   * untouched.
   */
  @NotNull private static final String YOUMONITOR_HELP_PATH = "/docs/youmonitor/2021.12/help";
  /**
   * Shared by all fourteen ConnectionBrokerHelpTopics constants. As with the other paths, keeping
   * the text in a single private field means a group's location is edited in one place, while the
   * topic ids stay as they are.
   */
  @NotNull private static final String CONNECTION_BROKER_HELP_PATH = "/docs/connection-broker/2026.3/help";

  /**
   * No top-level constant passes a path, so which base applies to these ids is decided inside
   * HelpLink and not here. Throughout this file a constant's name is its topic id in upper case.
   * Within each group the ids run in ASCII order, where an underscore sorts before any lowercase
   * letter: alloc_tree_by_thread comes before allocation_profiling because the underscore after
   * alloc precedes the letter a.
   */
  @NotNull public static final HelpLink ACTIVATION = new HelpLink("activation");
  @NotNull public static final HelpLink AGES = new HelpLink("ages");
  @NotNull public static final HelpLink ALLOC_CLASS = new HelpLink("alloc_class");
  @NotNull public static final HelpLink ALLOC_FLAME_GRAPH = new HelpLink("alloc_flame_graph");
  @NotNull public static final HelpLink ALLOC_HOT_SPOTS_BY_COUNT = new HelpLink("alloc_hot_spots_by_count");
  @NotNull public static final HelpLink ALLOC_HOT_SPOTS_BY_SIZE = new HelpLink("alloc_hot_spots_by_size");
  @NotNull public static final HelpLink ALLOC_METHOD_BACK_TRACES = new HelpLink("alloc_method_back_traces");
  @NotNull public static final HelpLink ALLOC_METHOD_LIST = new HelpLink("alloc_method_list");
  @NotNull public static final HelpLink ALLOC_METHOD_MERGED_CALLEES = new HelpLink("alloc_method_merged_callees");
  @NotNull public static final HelpLink ALLOC_TELEMETRY = new HelpLink("alloc_telemetry");
  @NotNull public static final HelpLink ALLOC_TREE_ALL_THREADS_MERGED = new HelpLink("alloc_tree_all_threads_merged");
  @NotNull public static final HelpLink ALLOC_TREE_BY_THREAD = new HelpLink("alloc_tree_by_thread");
  @NotNull public static final HelpLink ALLOCATION_PROFILING = new HelpLink("allocation_profiling");
  @NotNull public static final HelpLink ANNOTATION = new HelpLink("annotation");
  @NotNull public static final HelpLink API = new HelpLink("api");
  @NotNull public static final HelpLink ARCHITECTURE = new HelpLink("architecture");
  @NotNull public static final HelpLink ATTACH = new HelpLink("attach");
  @NotNull public static final HelpLink AWS_SSM = new HelpLink("aws_ssm");
  @NotNull public static final HelpLink CLASS_HIERARCHY = new HelpLink("class_hierarchy");
  @NotNull public static final HelpLink CLASS_LIST = new HelpLink("class_list");
  @NotNull public static final HelpLink CLASS_TREE = new HelpLink("class_tree");
  /**
   * The id classes follows class_tree by the same ordering rule: after the common prefix class,
   * the underscore (code 95) sorts before e (code 101).
   */
  @NotNull public static final HelpLink CLASSES = new HelpLink("classes");
  @NotNull public static final HelpLink COMMAND_LINE = new HelpLink("command_line");
  @NotNull public static final HelpLink COMPARE_MEM_SNAPSHOTS = new HelpLink("compare_mem_snapshots");
  @NotNull public static final HelpLink COMPARE_PERF_SNAPSHOTS = new HelpLink("compare_perf_snapshots");
  @NotNull public static final HelpLink CONNECT = new HelpLink("connect");
  @NotNull public static final HelpLink CONNECTION_BROKER = new HelpLink("connection_broker");
  @NotNull public static final HelpLink CPU_CALL_TREE_BY_THREAD = new HelpLink("cpu_call_tree_by_thread");
  @NotNull public static final HelpLink CPU_CALL_TREE_MERGED = new HelpLink("cpu_call_tree_merged");
  @NotNull public static final HelpLink CPU_CALLEE_LIST_VIEW = new HelpLink("cpu_callee_list_view");
  @NotNull public static final HelpLink CPU_FLAME_GRAPH = new HelpLink("cpu_flame_graph");
  @NotNull public static final HelpLink CPU_HIGH_LEVEL = new HelpLink("cpu_high_level");
  @NotNull public static final HelpLink CPU_HOT_SPOTS = new HelpLink("cpu_hot_spots");
  @NotNull public static final HelpLink CPU_METHOD_BACK_TRACES = new HelpLink("cpu_method_back_traces");
  @NotNull public static final HelpLink CPU_METHOD_LIST = new HelpLink("cpu_method_list");
  @NotNull public static final HelpLink CPU_METHOD_MERGED_CALLEES = new HelpLink("cpu_method_merged_callees");
  @NotNull public static final HelpLink CPU_PROFILING = new HelpLink("cpu_profiling");
  @NotNull public static final HelpLink CPU_PROFILING_MODES = new HelpLink("cpu_profiling_modes");
  @NotNull public static final HelpLink CPU_TELEMETRY = new HelpLink("cpu_telemetry");
  @NotNull public static final HelpLink CPU_USAGE_ESTIMATION = new HelpLink("cpu_usage_estimation");
  @NotNull public static final HelpLink CPU_WHAT_IF = new HelpLink("cpu_what_if");
  @NotNull public static final HelpLink DEOBFUSCATION = new HelpLink("deobfuscation");
  @NotNull public static final HelpLink DIRECT_CONNECT = new HelpLink("direct_connect");
  @NotNull public static final HelpLink DOCKER = new HelpLink("docker");
  @NotNull public static final HelpLink DOCKER_BROKER = new HelpLink("docker_broker");
  @NotNull public static final HelpLink DOCKER_DIRECT = new HelpLink("docker_direct");
  @NotNull public static final HelpLink DOMINATORS = new HelpLink("dominators");
  @NotNull public static final HelpLink EVENT_INSPECTIONS = new HelpLink("event_inspections");
  @NotNull public static final HelpLink EXCEPTION_CLASS = new HelpLink("exception_class");
  @NotNull public static final HelpLink EXCEPTION_FLAME_GRAPH = new HelpLink("exception_flame_graph");
  @NotNull public static final HelpLink EXCEPTION_PROFILING = new HelpLink("exception_profiling");
  @NotNull public static final HelpLink EXCEPTION_TELEMETRY = new HelpLink("exception_telemetry");
  @NotNull public static final HelpLink EXCEPTION_TREE_ALL_THREADS_MERGED = new HelpLink("exception_tree_all_threads_merged");
  @NotNull public static final HelpLink EXCEPTION_TREE_BY_THREAD = new HelpLink("exception_tree_by_thread");
  @NotNull public static final HelpLink EXCESSIVE_GC = new HelpLink("excessive_gc");
  @NotNull public static final HelpLink EXPORT = new HelpLink("export");
  @NotNull public static final HelpLink FILTERS = new HelpLink("filters");
  @NotNull public static final HelpLink FROZEN_THREADS = new HelpLink("frozen_threads");
  @NotNull public static final HelpLink GC_ROOTS = new HelpLink("gc_roots");
  @NotNull public static final HelpLink GC_ROOTS_VIEW = new HelpLink("gc_roots_view");
  @NotNull public static final HelpLink GENERATIONS = new HelpLink("generations");
  @NotNull public static final HelpLink HIGH_MEMORY_USAGE = new HelpLink("high_memory_usage");
  @NotNull public static final HelpLink HTTP_API = new HelpLink("http_api");
  @NotNull public static final HelpLink IDE_INTEGRATION = new HelpLink("ide_integration");
  /**
   * The id index also occurs in YouMonitorHelpTopics and ConnectionBrokerHelpTopics. Those are
   * separate HelpLink objects built with their own paths, so HelpTopics.INDEX and, for example,
   * HelpTopics.YouMonitorHelpTopics.INDEX are different values. Qualifying the name with its group
   * is what picks one; static-importing more than one of them makes the simple name INDEX
   * ambiguous at compile time.
   */
  @NotNull public static final HelpLink INDEX = new HelpLink("index");
  @NotNull public static final HelpLink INSPECTIONS = new HelpLink("inspections");
  @NotNull public static final HelpLink INSPECTIONS_MEM = new HelpLink("inspections_mem");
  /**
   * The id installation appears again in YouMonitorHelpTopics with YOUMONITOR_HELP_PATH. This
   * path-less constant and that one are distinct objects, so callers must choose the one matching
   * the group they mean.
   */
  @NotNull public static final HelpLink INSTALLATION = new HelpLink("installation");
  @NotNull public static final HelpLink MEM_TELEMETRY = new HelpLink("mem_telemetry");
  @NotNull public static final HelpLink MEMORY_ACTIONS = new HelpLink("memory_actions");
  @NotNull public static final HelpLink MEMORY_LEAKS = new HelpLink("memory_leaks");
  @NotNull public static final HelpLink MEMORY_PROFILING = new HelpLink("memory_profiling");
  @NotNull public static final HelpLink MEMORY_SNAPSHOT = new HelpLink("memory_snapshot");
  @NotNull public static final HelpLink MEMORY_TAB = new HelpLink("memory_tab");
  @NotNull public static final HelpLink MERGED_PATHS = new HelpLink("merged_paths");
  @NotNull public static final HelpLink OBJ_EXPLORER = new HelpLink("obj_explorer");
  @NotNull public static final HelpLink OBJECTS_BY_CATEGORY = new HelpLink("objects_by_category");
  @NotNull public static final HelpLink OVERHEAD = new HelpLink("overhead");
  @NotNull public static final HelpLink PATHS = new HelpLink("paths");
  @NotNull public static final HelpLink PERF_SNAPSHOT = new HelpLink("perf_snapshot");
  @NotNull public static final HelpLink PERFORMANCE_BOTTLENECKS = new HelpLink("performance_bottlenecks");
  @NotNull public static final HelpLink PERFORMANCE_PROBLEMS = new HelpLink("performance_problems");
  @NotNull public static final HelpLink PERIODIC = new HelpLink("periodic");
  @NotNull public static final HelpLink PROBES = new HelpLink("probes");
  @NotNull public static final HelpLink PROBES_UI = new HelpLink("probes_ui");
  @NotNull public static final HelpLink PROBES_UI_CALL_TREE = new HelpLink("probes_ui_call_tree");
  @NotNull public static final HelpLink PROBES_UI_NAVIGATION = new HelpLink("probes_ui_navigation");
  @NotNull public static final HelpLink PROBES_UI_RANGE = new HelpLink("probes_ui_range");
  @NotNull public static final HelpLink PROBES_UI_STACKS = new HelpLink("probes_ui_stacks");
  @NotNull public static final HelpLink PROBES_UI_TABLES = new HelpLink("probes_ui_tables");
  @NotNull public static final HelpLink PROBES_UI_TIMELINE = new HelpLink("probes_ui_timeline");
  @NotNull public static final HelpLink PROXY = new HelpLink("proxy");
  @NotNull public static final HelpLink QUICK_INFO = new HelpLink("quick_info");
  @NotNull public static final HelpLink REGISTER_PROBES = new HelpLink("register_probes");
  @NotNull public static final HelpLink REMOTE_PROFILING = new HelpLink("remote_profiling");
  @NotNull public static final HelpLink RUNNING_PROFILER = new HelpLink("running_profiler");
  @NotNull public static final HelpLink SAMPLING = new HelpLink("sampling");
  @NotNull public static final HelpLink SETTINGS = new HelpLink("settings");
  @NotNull public static final HelpLink SHALLOW_SIZE_VIEW = new HelpLink("shallow_size_view");
  @NotNull public static final HelpLink SIZES = new HelpLink("sizes");
  @NotNull public static final HelpLink SNAPSHOT_DIR = new HelpLink("snapshot_dir");
  @NotNull public static final HelpLink SNAPSHOT_ON_HIGH_MEMORY_USAGE = new HelpLink("snapshot_on_high_memory_usage");
  @NotNull public static final HelpLink SNAPSHOTS = new HelpLink("snapshots");
  @NotNull public static final HelpLink SSH_ACCESS = new HelpLink("ssh_access");
  @NotNull public static final HelpLink START_PROFILING = new HelpLink("start_profiling");
  @NotNull public static final HelpLink STARTUP_OPTIONS = new HelpLink("startup_options");
  @NotNull public static final HelpLink SUMMARY = new HelpLink("summary");
  /**
   * The id system_requirements occurs in three groups: here with no path, in YouMonitorHelpTopics,
   * and in ConnectionBrokerHelpTopics. Each of the three is constructed separately, so editing one
   * leaves the other two as they were.
   */
  @NotNull public static final HelpLink SYSTEM_REQUIREMENTS = new HelpLink("system_requirements");
  /**
   * YouMonitorHelpTopics also defines TELEMETRY with the same id but with YOUMONITOR_HELP_PATH.
   * Only the qualified name tells the two apart, since the id string alone is identical.
   */
  @NotNull public static final HelpLink TELEMETRY = new HelpLink("telemetry");
  @NotNull public static final HelpLink THREAD_PROFILING = new HelpLink("thread_profiling");
  @NotNull public static final HelpLink THREAD_STATES = new HelpLink("thread_states");
  @NotNull public static final HelpLink THREAD_TELEMETRY = new HelpLink("thread_telemetry");
  @NotNull public static final HelpLink TIMES = new HelpLink("times");
  @NotNull public static final HelpLink TRACING = new HelpLink("tracing");
  @NotNull public static final HelpLink TRIGGERS = new HelpLink("triggers");
  @NotNull public static final HelpLink TROUBLESHOOTING = new HelpLink("troubleshooting");
  @NotNull public static final HelpLink UNINSTALL = new HelpLink("uninstall");
  /**
   * Closes the 118 constants that pass no path. A new topic that needs one of the four paths
   * belongs in the matching nested class, because only there is the second constructor argument
   * supplied.
   */
  @NotNull public static final HelpLink WELCOME = new HelpLink("welcome");

  /**
   * Groups the 63 topics that use JAVA_HELP_PATH. As a static nested class it needs no HelpTopics
   * instance. Its fields are all constructed on the first access to any one of them, independently
   * of whether the top-level constants have been initialized yet.
   */
  public static class JavaHelpTopics {
    /**
     * Every field in this class passes JAVA_HELP_PATH as its second argument. A topic added here
     * with the one-argument constructor would carry no path and would behave like a top-level
     * constant, even though it sits inside this group.
     */
    @NotNull public static final HelpLink AGENT = new HelpLink("agent", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ALLOC_BCI = new HelpLink("alloc_bci", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ALLOC_HEAP_SAMPLING = new HelpLink("alloc_heap_sampling", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ALLOC_OBJECT_COUNTING = new HelpLink("alloc_object_counting", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ALLOCATION_PROFILING_MODES = new HelpLink("allocation_profiling_modes", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_CLASSREF = new HelpLink("annot_classref", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_METHODNAME = new HelpLink("annot_methodname", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_METHODPARAMETERTYPES = new HelpLink("annot_methodparametertypes", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_METHODSIGNATURE = new HelpLink("annot_methodsignature", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_METHODTIMEMS = new HelpLink("annot_methodtimems", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_METHODTIMENS = new HelpLink("annot_methodtimens", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_ONENTERRESULT = new HelpLink("annot_onenterresult", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_PARAM = new HelpLink("annot_param", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_PARAMS = new HelpLink("annot_params", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_RETURNVALUE = new HelpLink("annot_returnvalue", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_THIS = new HelpLink("annot_this", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ANNOT_THROWNEXCEPTION = new HelpLink("annot_thrownexception", JAVA_HELP_PATH);
    @NotNull public static final HelpLink AWTEVENTS = new HelpLink("awtevents", JAVA_HELP_PATH);
    @NotNull public static final HelpLink BUILTIN_PROBES = new HelpLink("builtin_probes", JAVA_HELP_PATH);
    @NotNull public static final HelpLink CALL_COUNTING = new HelpLink("call_counting", JAVA_HELP_PATH);
    @NotNull public static final HelpLink CLASS_LOADER = new HelpLink("class_loader", JAVA_HELP_PATH);
    @NotNull public static final HelpLink CLASSLOADING = new HelpLink("classloading", JAVA_HELP_PATH);
    @NotNull public static final HelpLink COMPILE_PROBES = new HelpLink("compile_probes", JAVA_HELP_PATH);
    @NotNull public static final HelpLink DATA_STORAGE = new HelpLink("data_storage", JAVA_HELP_PATH);
    @NotNull public static final HelpLink DEADLOCKS = new HelpLink("deadlocks", JAVA_HELP_PATH);
    /**
     * The id ec2 comes before eclipse under the file's ASCII ordering. After the shared prefix ec,
     * the digit 2 (code 50) is lower than the letter l (code 108).
     */
    @NotNull public static final HelpLink EC2 = new HelpLink("ec2", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ECLIPSE = new HelpLink("eclipse", JAVA_HELP_PATH);
    @NotNull public static final HelpLink EVENT_KINDS = new HelpLink("event_kinds", JAVA_HELP_PATH);
    @NotNull public static final HelpLink EVENT_METHOD_CALL = new HelpLink("event_method_call", JAVA_HELP_PATH);
    @NotNull public static final HelpLink HPROF = new HelpLink("hprof", JAVA_HELP_PATH);
    @NotNull public static final HelpLink IDEA = new HelpLink("idea", JAVA_HELP_PATH);
    @NotNull public static final HelpLink INTEGRATION_WIZARD = new HelpLink("integration_wizard", JAVA_HELP_PATH);
    @NotNull public static final HelpLink JFR = new HelpLink("jfr", JAVA_HELP_PATH);
    @NotNull public static final HelpLink JFR_SNAPSHOT = new HelpLink("jfr_snapshot", JAVA_HELP_PATH);
    @NotNull public static final HelpLink LANGUAGE = new HelpLink("language", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MEM_STRUCTURE = new HelpLink("mem_structure", JAVA_HELP_PATH);
    @NotNull public static final HelpLink METHOD_PATTERN = new HelpLink("method_pattern", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_CLASS = new HelpLink("monitor_class", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_FLAME_GRAPH = new HelpLink("monitor_flame_graph", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_OWNER_THREAD = new HelpLink("monitor_owner_thread", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_PROFILING = new HelpLink("monitor_profiling", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_WAIT_TREE_ALL_THREADS_MERGED = new HelpLink("monitor_wait_tree_all_threads_merged", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MONITOR_WAIT_TREE_BY_THREAD = new HelpLink("monitor_wait_tree_by_thread", JAVA_HELP_PATH);
    @NotNull public static final HelpLink MYECLIPSE = new HelpLink("myeclipse", JAVA_HELP_PATH);
    @NotNull public static final HelpLink NETBEANS = new HelpLink("netbeans", JAVA_HELP_PATH);
    /**
     * The four on-prefixed ids keep ASCII order: onexception comes before onexit because, after
     * onex, the letter c sorts before i.
     */
    @NotNull public static final HelpLink ONENTER = new HelpLink("onenter", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ONEXCEPTION = new HelpLink("onexception", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ONEXIT = new HelpLink("onexit", JAVA_HELP_PATH);
    @NotNull public static final HelpLink ONRETURN = new HelpLink("onreturn", JAVA_HELP_PATH);
    @NotNull public static final HelpLink OUT_OF_MEMORY = new HelpLink("out_of_memory", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PERMGEN = new HelpLink("permgen", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PERSISTENT_ID = new HelpLink("persistent_id", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PHD = new HelpLink("phd", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PROBE_CLASS = new HelpLink("probe_class", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PROBE_CLASS_RULES = new HelpLink("probe_class_rules", JAVA_HELP_PATH);
    @NotNull public static final HelpLink PROBES_UI_TABLE_MESSAGES = new HelpLink("probes_ui_table_messages", JAVA_HELP_PATH);
    @NotNull public static final HelpLink REACHABILITY = new HelpLink("reachability", JAVA_HELP_PATH);
    @NotNull public static final HelpLink SCALABILITY = new HelpLink("scalability", JAVA_HELP_PATH);
    @NotNull public static final HelpLink TABLE_API = new HelpLink("table_api", JAVA_HELP_PATH);
    @NotNull public static final HelpLink TABLES = new HelpLink("tables", JAVA_HELP_PATH);
    @NotNull public static final HelpLink THREADS_PROBE = new HelpLink("threads_probe", JAVA_HELP_PATH);
    @NotNull public static final HelpLink UNREGISTER_PROBES = new HelpLink("unregister_probes", JAVA_HELP_PATH);
    /**
     * Last entry of JavaHelpTopics. None of its 63 ids repeats an id from the top-level group, so
     * no name in this class is shadowed by one of the same name in HelpTopics.
     */
    @NotNull public static final HelpLink VTHREADS = new HelpLink("vthreads", JAVA_HELP_PATH);
  }

  /**
   * Groups the ten topics that use DOTNET_HELP_PATH. None of these ten ids occurs in any other
   * group in this file, so their names overlap with nothing in HelpTopics or its sibling classes.
   */
  public static class DotNetHelpTopics {
    @NotNull public static final HelpLink AZURE_LINUX = new HelpLink("azure_linux", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink AZURE_WINDOWS = new HelpLink("azure_windows", DOTNET_HELP_PATH);
    /**
     * The id command_line_tool is a different string from the top-level command_line. The two
     * constants do not share an id, so each keeps its own entry and neither replaces the other.
     */
    @NotNull public static final HelpLink COMMAND_LINE_TOOL = new HelpLink("command_line_tool", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink MODULES = new HelpLink("modules", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink PROFILE_LOCAL_ALL = new HelpLink("profile_local_all", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink PROFILE_LOCAL_IIS = new HelpLink("profile_local_iis", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink PROFILE_LOCAL_MANUAL = new HelpLink("profile_local_manual", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink PROFILE_LOCAL_STANDALONE = new HelpLink("profile_local_standalone", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink RIDER = new HelpLink("rider", DOTNET_HELP_PATH);
    @NotNull public static final HelpLink VISUAL_STUDIO = new HelpLink("visual_studio", DOTNET_HELP_PATH);
  }

  /**
   * Groups the 38 topics that use YOUMONITOR_HELP_PATH. Four of its ids (index, installation,
   * system_requirements and telemetry) also appear in the top-level group. Callers therefore refer
   * to them through this class name, so that the link built with this path is the one chosen.
   */
  public static class YouMonitorHelpTopics {
    @NotNull public static final HelpLink ANT = new HelpLink("ant", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink BAMBOO = new HelpLink("bamboo", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink BAMBOO_INSTALLATION = new HelpLink("bamboo_installation", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink BUILD_INSIGHTS = new HelpLink("build_insights", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink DASHBOARD = new HelpLink("dashboard", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink EVENT_DETAILS = new HelpLink("event_details", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink GRADLE = new HelpLink("gradle", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink IDE_AND_COMMAND_LINE = new HelpLink("ide_and_command_line", YOUMONITOR_HELP_PATH);
    /**
     * Built with the same index id as HelpTopics.INDEX and ConnectionBrokerHelpTopics.INDEX, but
     * with YOUMONITOR_HELP_PATH. It is a separate object, and changing this one leaves the other
     * two unchanged.
     */
    @NotNull public static final HelpLink INDEX = new HelpLink("index", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink INSTALLATION = new HelpLink("installation", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink JENKINS = new HelpLink("jenkins", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink JENKINS_INSTALLATION = new HelpLink("jenkins_installation", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink JUNIT = new HelpLink("junit", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink MAVEN = new HelpLink("maven", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink OPEN_REPOSITORY = new HelpLink("open_repository", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink OVERVIEW = new HelpLink("overview", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink REPOSITORY = new HelpLink("repository", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink SETUP_MONITORING = new HelpLink("setup_monitoring", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink SYSTEM_REQUIREMENTS = new HelpLink("system_requirements", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TEAMCITY = new HelpLink("teamcity", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TEAMCITY_INSTALLATION = new HelpLink("teamcity_installation", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TELEMETRY = new HelpLink("telemetry", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TESTNG = new HelpLink("testng", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TIMELINE = new HelpLink("timeline", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink TRENDS = new HelpLink("trends", YOUMONITOR_HELP_PATH);
    /**
     * web_application sorts ahead of every webapp_ id, because the underscore after web (code 95)
     * precedes the letter a (code 97).
     */
    @NotNull public static final HelpLink WEB_APPLICATION = new HelpLink("web_application", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_ACTIVATION = new HelpLink("webapp_activation", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_BUILD_EVENTS = new HelpLink("webapp_build_events", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_BUILD_LIST = new HelpLink("webapp_build_list", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_BUILD_OVERVIEW = new HelpLink("webapp_build_overview", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_BUILD_TESTS = new HelpLink("webapp_build_tests", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_BUILD_TIMELINE = new HelpLink("webapp_build_timeline", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_DASHBOARD = new HelpLink("webapp_dashboard", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_EVENT_DETAIL = new HelpLink("webapp_event_detail", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_REPOSITORIES = new HelpLink("webapp_repositories", YOUMONITOR_HELP_PATH);
    /**
     * webapp_repositories comes before webapp_repository_summary: after the shared prefix
     * webapp_repositor, the letter i sorts before y.
     */
    @NotNull public static final HelpLink WEBAPP_REPOSITORY_SUMMARY = new HelpLink("webapp_repository_summary", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_REPOSITORY_TRENDS = new HelpLink("webapp_repository_trends", YOUMONITOR_HELP_PATH);
    @NotNull public static final HelpLink WEBAPP_SETTINGS = new HelpLink("webapp_settings", YOUMONITOR_HELP_PATH);
  }

  /**
   * Groups the 14 topics that use CONNECTION_BROKER_HELP_PATH. It shares index and
   * system_requirements with other groups, and as in the other nested classes, its fields are
   * initialized on first access to this class alone.
   */
  public static class ConnectionBrokerHelpTopics {
    /**
     * acc_delete and acc_signup sort before account, because after acc the underscore precedes the
     * letter o; app_properties precedes applications for the same reason.
     */
    @NotNull public static final HelpLink ACC_DELETE = new HelpLink("acc_delete", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink ACC_SIGNUP = new HelpLink("acc_signup", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink ACCOUNT = new HelpLink("account", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink APP_PROPERTIES = new HelpLink("app_properties", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink APPLICATIONS = new HelpLink("applications", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink COLLABORATOR = new HelpLink("collaborator", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink GET_STARTED_DOTNET = new HelpLink("get_started_dotnet", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink GET_STARTED_JAVA = new HelpLink("get_started_java", CONNECTION_BROKER_HELP_PATH);
    /**
     * The third object built with the id index in this file, here paired with
     * CONNECTION_BROKER_HELP_PATH. Being a distinct field of a distinct class, it is told apart
     * only by its qualified name.
     */
    @NotNull public static final HelpLink INDEX = new HelpLink("index", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink MIGRATION = new HelpLink("migration", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink REGION = new HelpLink("region", CONNECTION_BROKER_HELP_PATH);
    /**
     * Shares the id system_requirements with the top-level group and YouMonitorHelpTopics. The
     * path argument is the only thing that differs between the three constructions.
     */
    @NotNull public static final HelpLink SYSTEM_REQUIREMENTS = new HelpLink("system_requirements", CONNECTION_BROKER_HELP_PATH);
    @NotNull public static final HelpLink TOKEN = new HelpLink("token", CONNECTION_BROKER_HELP_PATH);
    /**
     * Last entry of the file. All four groups are plain lists of fields, so adding a topic means
     * adding one field with the right path argument, placed in ASCII order by id. There is no
     * registry or collection elsewhere in this file that would also need updating.
     */
    @NotNull public static final HelpLink ZONE = new HelpLink("zone", CONNECTION_BROKER_HELP_PATH);
  }
}
