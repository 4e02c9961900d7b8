/*
 * The agent stand-in's second half: it starts the profiler's Java runtime (com.alvero.runtime.Core, from
 * <install>/lib/alvero.jar, which it appends to the system class loader's search) in the JVM it is
 * loaded into, as the native agent does for the Java side, and implements the com.alvero.runtime.AgentNatives
 * methods that the runtime's paths call.
 *
 * At VMInit (-agentpath), or at once when attached: Core.init with the startup options, the agent's API
 * server (AgentApiServer.start, on the port the agent held, which also calls JfrSupport.initialize), the
 * youmonitor event log when YOUMONITOR_REPOSITORY is set, Core.runTelemetryThread in an agent thread,
 * Core.setAddressAndLaunchUi with the API's port. At VMDeath: Core.runOnJvmExitTriggers and
 * Core.notifyYmOnJvmExit. Everything goes to the agent log (the logfile option, or ~/.yjp/log/PID.log).
 *
 * It keeps what the runtime gives it (event tables and rows, object ids and maps, telemetry counters and
 * their latest record, the activity modes of the probes) and writes the tables and the latest record to
 * the log at VMDeath. The probes it lists are the built-in ones, on at the start, and those registered later
 * (the generated probes of method listeners, patched from their template, and the probes of Probes). It
 * profiles nothing: no CPU, allocation, monitor or exception profiling (the allocation and exception counts
 * are 0; the profiling modes that trigger actions set are the state that the API server reports), no
 * snapshot format but HPROF and JFR (which the runtime writes in Java), no probe weaving (a registered
 * probe's callbacks never run). The AgentNatives methods that no path of the runtime's start, telemetry,
 * triggers, youmonitor log, built-in probes, resource registries and API server calls are not here.
 */
#define _GNU_SOURCE
#include "agent.h"

#include <jvmti.h>

#include <ctype.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#if __BYTE_ORDER__ != __ORDER_LITTLE_ENDIAN__
#error "callObjectMethod passes primitive arguments as the low bytes of a jlong"
#endif

#define CORE "com/alvero/runtime/Core"
#define API_SERVER "com/alvero/runtime/AgentApiServer"
/* The AgentNatives methods, bound by RegisterNatives (see natives, at the end). */
#define NATIVE(type, name) static type JNICALL Java_com_alvero_runtime_AgentNatives_##name
/* A telemetry sample that takes longer is reported in the log by the telemetry thread. */
#define LONG_SAMPLE_MS 1000
#define DEFAULT_TELEMETRY_PERIOD_MS 1000
/* ProbeActivityMode.OFF, ON, AUTO. */
#define MODE_OFF 0
#define MODE_ON 1
#define MODE_AUTO 2
/* Table rows are listed in the log at VMDeath up to this many per table. */
#define ROWS_LOGGED 10

extern char **environ;

static jvmtiEnv *jvmti;
static struct options opts;
static int is_attached, agent_port;
static char agent_address[64], log_path[PATH_MAX];
static FILE *log_file;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
/* Guards what the natives keep, below. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int runtime_started, vm_dead;
/* The process start, on the clock of getTimeNsForTracing. */
static long long start_ns;
/* Set in the threads the agent runs, whose work the probes leave out. */
static __thread int agent_thread;

struct table {
    char *probe, *description, **names;
    int columns, start, end, exception;
    char ***rows;    /* the values of each row's columns, as text; NULL for a deleted row */
    int row_count;
    int minimum_ms;  /* of the lasting events that the table records, as the runtime sets it */
};

/* Table ids count from 1, rows of a table too: 0 means "none" to the runtime. */
static struct table *tables;
static int table_count;

struct counter {
    char *path;
    const char *kind;
    int count;
    long long values[7];
    char *details[2];
};

static struct counter *counters;
static int counter_count;
static long records, properties;

struct object_map {
    jlong *ids;
    jint *values;
    int capacity, count;
};

/* The built-in probes, which the list of probes starts with. */
static const char *const builtin_probes[] = {
    "com.alvero.probes.builtin.FilesLW",
    "com.alvero.probes.builtin.CassandraLW",
    "com.alvero.probes.builtin.HBaseLW",
    "com.alvero.probes.builtin.JPA_EclipseLink",
    "com.alvero.probes.builtin.JPA_OpenJPA",
};

#define BUILTIN_PROBE_COUNT ((int) (sizeof builtin_probes / sizeof builtin_probes[0]))

/* The probes, each on (ProbeActivityMode.ON) from its registration until setProbeActivityModes sets its mode. */
struct probe {
    char *name;
    int mode;
};

static struct probe *probes;
static int probe_count;
static int generation;

static void append(char *buffer, size_t size, const char *format, ...)
{
    size_t used = strlen(buffer);
    va_list args;
    va_start(args, format);
    if (used < size) {
        vsnprintf(buffer + used, size - used, format, args);
    }
    va_end(args);
}

static void log_text(const char *text)
{
    char stamp[32];
    struct timespec now;
    struct tm tm;
    clock_gettime(CLOCK_REALTIME, &now);
    localtime_r(&now.tv_sec, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL) {
        fprintf(log_file, "%s.%03ld %s\n", stamp, now.tv_nsec / 1000000, text);
        fflush(log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

static void log_line(const char *format, ...)
{
    char text[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    log_text(text);
}

/* To the log and to stderr. */
static void error(const char *format, ...)
{
    char text[4096] = "error: ";
    va_list args;
    va_start(args, format);
    vsnprintf(text + 7, sizeof text - 7, format, args);
    va_end(args);
    log_text(text);
    fprintf(stderr, "[alvero agent] %s\n", text);
}

static void open_log(void)
{
    const char *home = getenv("HOME");
    char dir[PATH_MAX - 32];
    if (opts.logfile[0] != 0) {
        snprintf(log_path, sizeof log_path, "%s", opts.logfile);
    } else {
        snprintf(dir, sizeof dir, "%s/.yjp", home != NULL && *home != 0 ? home : P_tmpdir);
        mkdir(dir, 0755);
        append(dir, sizeof dir, "/log");
        mkdir(dir, 0755);
        snprintf(log_path, sizeof log_path, "%s/%d.log", dir, getpid());
    }
    log_file = fopen(log_path, "ae");
    if (log_file == NULL) {
        fprintf(stderr, "[alvero agent] Cannot write the log file %s: %s\n", log_path, strerror(errno));
    } else {
        fprintf(stderr, "[alvero agent] Log file: %s\n", log_path);
    }
}

static long long now_ns(void)
{
    return Java_com_alvero_Natives_getTimeNsForTracing(NULL, NULL);
}

/* The process started this long before the agent, by the boot clock and /proc/self/stat. */
static void find_start(void)
{
    struct timespec boot;
    long long ticks = stat_field(getpid(), 22);
    clock_gettime(CLOCK_BOOTTIME, &boot);
    long long since_start = (long long) boot.tv_sec * 1000000000 + boot.tv_nsec - ticks * (1000000000 / sysconf(_SC_CLK_TCK));
    start_ns = now_ns() - (ticks >= 0 && since_start > 0 ? since_start : 0);
}

static long long uptime_ns(void)
{
    return now_ns() - start_ns;
}

/* A copy of a Java string, to free; NULL for null. */
static char *utf(JNIEnv *env, jstring s)
{
    const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

static char *number(long long value)
{
    char *text = NULL;
    return asprintf(&text, "%lld", value) < 0 ? NULL : text;
}

/* Logs and clears the exception that the last JNI call left pending; nonzero if there was one. */
static int failed(JNIEnv *env, const char *what)
{
    jthrowable thrown = (*env)->ExceptionOccurred(env);
    if (thrown == NULL) {
        return 0;
    }
    (*env)->ExceptionClear(env);
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = object == NULL ? NULL : (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring text = to_string == NULL ? NULL : (*env)->CallObjectMethod(env, thrown, to_string);
    char *chars = (*env)->ExceptionCheck(env) ? NULL : utf(env, text);
    (*env)->ExceptionClear(env);
    error("%s: %s", what, chars != NULL ? chars : "an exception");
    free(chars);
    return 1;
}

/* Core, once found: at VMDeath the thread may run code of the boot loader, where FindClass does not see the jar. */
static jclass core_class;

/* Calls a static method of the runtime; what it throws is logged, and the result is 0 then. */
static jvalue call_static(JNIEnv *env, const char *class_name, const char *name, const char *signature, ...)
{
    jvalue result = {0};
    va_list args;
    int is_core = strcmp(class_name, CORE) == 0;
    jclass cls = is_core && core_class != NULL ? core_class : (*env)->FindClass(env, class_name);
    if (is_core && core_class == NULL && cls != NULL) {
        core_class = (*env)->NewGlobalRef(env, cls);
    }
    jmethodID method = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, signature);
    char kind = strchr(signature, ')')[1];
    va_start(args, signature);
    if (method != NULL && kind == 'Z') {
        result.z = (*env)->CallStaticBooleanMethodV(env, cls, method, args);
    } else if (method != NULL && kind == 'I') {
        result.i = (*env)->CallStaticIntMethodV(env, cls, method, args);
    } else if (method != NULL && kind == 'V') {
        (*env)->CallStaticVoidMethodV(env, cls, method, args);
    } else if (method != NULL) {
        result.l = (*env)->CallStaticObjectMethodV(env, cls, method, args);
    }
    va_end(args);
    char what[256];
    snprintf(what, sizeof what, "%s.%s", strrchr(class_name, '/') + 1, name);
    if (failed(env, what)) {
        memset(&result, 0, sizeof result);
    }
    return result;
}

/* The path of this library, into path (PATH_MAX bytes); 0 if it is found. */
static int library_path(char *path)
{
    Dl_info info;
    if (dladdr((void *) library_path, &info) == 0 || info.dli_fname == NULL) {
        return -1;
    }
    if (realpath(info.dli_fname, path) == NULL) {
        snprintf(path, PATH_MAX, "%s", info.dli_fname);
    }
    return 0;
}

/* <install>/lib/alvero.jar, for this library at <install>/bin/<platform>/libyjpagent.so; 0 if it is there. */
static int find_jar(char *jar, size_t size)
{
    char path[PATH_MAX];
    if (library_path(path) != 0) {
        return -1;
    }
    for (int i = 0; i < 3; i++) {
        char *slash = strrchr(path, '/');
        if (slash == NULL) {
            return -1;
        }
        *slash = 0;
    }
    snprintf(jar, size, "%s/lib/alvero.jar", path);
    return access(jar, R_OK);
}

/* The process environment, one NAME=VALUE a line; to free. */
static char *environment(void)
{
    size_t size = 1;
    for (char **e = environ; *e != NULL; e++) {
        size += strlen(*e) + 1;
    }
    char *text = calloc(size, 1);
    for (char **e = environ; text != NULL && *e != NULL; e++) {
        strcat(strcat(text, *e), "\n");
    }
    return text;
}

static int register_natives(JNIEnv *env);
static void register_probe(const char *name);

static void JNICALL telemetry_thread(jvmtiEnv *jvmti_env, JNIEnv *env, void *arg)
{
    agent_thread = 1;
    call_static(env, CORE, "runTelemetryThread", "(Z)V", JNI_FALSE);
    log_line("Telemetry thread ended");
}

static void start_telemetry_thread(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID init = cls == NULL ? NULL : (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    jobject thread = init == NULL ? NULL : (*env)->NewObject(env, cls, init, java_string(env, "YJPAgent-Telemetry"));
    if (failed(env, "telemetry thread") || thread == NULL
        || (*jvmti)->RunAgentThread(jvmti, thread, telemetry_thread, NULL, JVMTI_THREAD_NORM_PRIORITY) != JVMTI_ERROR_NONE) {
        error("Cannot start the telemetry thread");
    } else {
        log_line("Telemetry thread started, period %s ms", opts.telemetryperiod);
    }
}

/*
 * The agent's API server takes over the port held since the load (listen_fd, yjpagent.c): its key is made
 * first (keytool takes about a second), then the port is let go and the server binds it at once. Should
 * another agent take it in between, the server listens on the next free port of the range, which the marker
 * then tells. Where the server does not start, the marker tells no port (0) and none is published. The server
 * initializes JFR; where it cannot start, this does.
 */
static void start_api_server(JNIEnv *env)
{
    int port = -1;
    if (call_static(env, API_SERVER, "makeKey", "()Z").z) {
        close(listen_fd);
        listen_fd = -1;
    }
    for (int p = agent_port; listen_fd < 0 && port <= 0 && p <= MAX_PORT; p++) {
        port = call_static(env, API_SERVER, "start", "(Ljava/lang/String;I)I", java_string(env, agent_address), p).i;
    }
    if (port <= 0) {
        error("The agent's API is not started: no key, or no port of %d-%d to listen on", agent_port, MAX_PORT);
        close(listen_fd);
        listen_fd = -1;
        agent_port = 0;
        set_marker_port(0);
        call_static(env, "com/alvero/runtime/JfrSupport", "initialize", "(Z)[Ljava/lang/String;", JNI_FALSE);
        return;
    }
    if (port != agent_port && set_marker_port(port) != 0) {
        error("Cannot rewrite the marker with the port %d", port);
    }
    agent_port = port;
    log_line("Agent API: listening on %s:%d", agent_address, port);
}

/* What the runtime starts with. */
static void start_java_side(JNIEnv *env)
{
    char jar[PATH_MAX + 16] = "", cwd[PATH_MAX] = "", out_dir[PATH_MAX];
    if (find_jar(jar, sizeof jar) != 0 || (*jvmti)->AddToSystemClassLoaderSearch(jvmti, jar) != JVMTI_ERROR_NONE) {
        error("The runtime is not started: cannot put %s on the class path", jar);
        return;
    }
    log_line("Runtime: %s", jar);
    if (register_natives(env) != 0) {
        failed(env, "AgentNatives");
        error("The runtime is not started: cannot bind the natives of AgentNatives");
        return;
    }
    char *triggers = opts.triggers[0] != 0 ? slurp(opts.triggers, NULL) : strdup("");
    if (triggers == NULL) {
        error("The runtime is not started: cannot read the triggers file %s", opts.triggers);
        return;
    }
    char *env_text = environment();
    if (getcwd(cwd, sizeof cwd) == NULL) {
        cwd[0] = 0;
    }
    /* Print-message actions write files relative to the directory of the agent log. */
    snprintf(out_dir, sizeof out_dir, "%s", log_path);
    char *slash = strrchr(out_dir, '/');
    if (slash != NULL) {
        *slash = 0;
    } else {
        snprintf(out_dir, sizeof out_dir, ".");
    }
    jstring app_name = opts.app_name[0] != 0 ? java_string(env, opts.app_name)
                                             : Java_com_alvero_Natives_getAppNameByCommandLine(env, NULL, getpid());
    /* The telemetry limit is 1: the stand-in keeps the latest record. */
    jboolean ok = call_static(env, CORE, "init",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;IIZLjava/lang/String;Ljava/lang/String;)Z",
        app_name, java_string(env, opts.snapshot_name_format), java_string(env, opts.dir), java_string(env, log_path),
        java_string(env, env_text), java_string(env, cwd), 1, atoi(opts.telemetryperiod), is_attached ? JNI_TRUE : JNI_FALSE,
        java_string(env, triggers), java_string(env, out_dir)).z;
    free(triggers);
    free(env_text);
    if (!ok) {
        error("The runtime is not started: Core.init failed (see the log %s)", log_path);
        return;
    }
    log_line("Core.init: OK (%s, %ld JVM properties)", is_attached ? "attached" : "at start", properties);
    start_api_server(env);
    const char *repository = getenv("YOUMONITOR_REPOSITORY");
    if (repository != NULL && *repository != 0) {
        call_static(env, "com/alvero/probes/youmonitor/YouMonitorAgent", "init", "()V");
    }
    start_telemetry_thread(env);
    if (agent_port > 0) {
        call_static(env, CORE, "setAddressAndLaunchUi", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;I)V",
                    java_string(env, agent_address), agent_port, java_string(env, ""), java_string(env, ""), 0);
    }
    runtime_started = 1;
}

static void JNICALL vm_init(jvmtiEnv *jvmti_env, JNIEnv *env, jthread thread)
{
    start_java_side(env);
}

static void log_kept(void)
{
    char line[4096];
    pthread_mutex_lock(&lock);
    log_line("Telemetry: %ld records stored; the latest:", records);
    for (int i = 0; i < counter_count; i++) {
        struct counter *c = &counters[i];
        line[0] = 0;
        for (int j = 0; j < c->count; j++) {
            append(line, sizeof line, "%s%lld", j > 0 ? ", " : "", c->values[j]);
        }
        for (int j = 0; j < 2; j++) {
            append(line, sizeof line, c->details[j] != NULL ? " [%s]" : "", c->details[j]);
        }
        log_line("  %s = %s%s", c->path, line, c->kind);
    }
    for (int i = 0; i < table_count; i++) {
        struct table *t = &tables[i];
        int rows = 0, logged = 0;
        for (int j = 0; j < t->row_count; j++) {
            rows += t->rows[j] != NULL;
        }
        snprintf(line, sizeof line, t->minimum_ms > 0 ? ", lasting events from %d ms" : "", t->minimum_ms);
        log_line("Event table %d, %.*s (%s): %d rows%s", i + 1, (int) strcspn(t->description, "\n"), t->description,
                 t->probe, rows, line);
        for (int j = 0; j < t->row_count && logged < ROWS_LOGGED; j++) {
            if (t->rows[j] == NULL) {
                continue;
            }
            logged++;
            line[0] = 0;
            for (int k = 0; k < t->columns; k++) {
                append(line, sizeof line, t->rows[j][k] != NULL ? "%s%s=%s" : "", line[0] != 0 ? ", " : "",
                       t->names[k], t->rows[j][k]);
            }
            log_line("  row %d: %s", j + 1, line);
        }
    }
    pthread_mutex_unlock(&lock);
}

static void JNICALL vm_death(jvmtiEnv *jvmti_env, JNIEnv *env)
{
    vm_dead = 1;
    if (runtime_started) {
        call_static(env, CORE, "runOnJvmExitTriggers", "()V");
        call_static(env, CORE, "notifyYmOnJvmExit", "()V");
    }
    log_kept();
    log_line("VM death");
}

jint start_runtime(JavaVM *vm, const struct options *options, int attached, const char *address, int port)
{
    jvmtiCapabilities capabilities = {0};
    jvmtiEventCallbacks callbacks = {0};
    JNIEnv *env;
    opts = *options;
    if (opts.telemetryperiod[0] == 0) {
        snprintf(opts.telemetryperiod, sizeof opts.telemetryperiod, "%d", DEFAULT_TELEMETRY_PERIOD_MS);
    }
    is_attached = attached;
    agent_port = port;
    snprintf(agent_address, sizeof agent_address, "%s", address);
    open_log();
    log_line("Agent stand-in loaded %s into process %d, listening on %s:%d", attached ? "by attach" : "at start",
             getpid(), address, port);
    for (int i = 0; i < BUILTIN_PROBE_COUNT; i++) {
        register_probe(builtin_probes[i]);
    }
    char *rest = NULL;
    for (char *name = strtok_r(opts.ignored, ",", &rest); name != NULL; name = strtok_r(NULL, ",", &rest)) {
        log_line("Option %s ignored: the stand-in does not implement it", name);
    }
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        error("No JVMTI environment");
        return JNI_ERR;
    }
    find_start();
    capabilities.can_tag_objects = 1;
    callbacks.VMInit = vm_init;
    callbacks.VMDeath = vm_death;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_DEATH, NULL) != JVMTI_ERROR_NONE
        || (!attached && (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL) != JVMTI_ERROR_NONE)) {
        error("JVMTI refuses object tags or the VM events");
        return JNI_ERR;
    }
    if (attached && (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) == JNI_OK) {
        start_java_side(env);
    }
    return JNI_OK;
}

/* Process, time and environment. */

NATIVE(jint, getPid)(JNIEnv *env, jclass cls)
{
    return Java_com_alvero_Natives_getPid(env, cls);
}

NATIVE(jlong, getTimeNsForTracing)(JNIEnv *env, jclass cls)
{
    return now_ns();
}

NATIVE(jlong, getUptimeNs)(JNIEnv *env, jclass cls)
{
    return uptime_ns();
}

NATIVE(jlong, getUptimeMs)(JNIEnv *env, jclass cls)
{
    return uptime_ns() / 1000000;
}

/* A JVMTI phase; JVMTI_PHASE_DEAD (8) from VMDeath on, which tells the telemetry thread to end. */
NATIVE(jint, getPhase)(JNIEnv *env, jclass cls)
{
    jvmtiPhase phase = JVMTI_PHASE_DEAD;
    if (!vm_dead) {
        (*jvmti)->GetPhase(jvmti, &phase);
    }
    return phase;
}

/* {user + kernel, kernel} */
NATIVE(jlongArray, getProcessCpuTimeSplitNs)(JNIEnv *env, jclass cls)
{
    struct rusage usage;
    jlong times[2] = {0, 0};
    if (getrusage(RUSAGE_SELF, &usage) == 0) {
        times[1] = (jlong) usage.ru_stime.tv_sec * 1000000000 + usage.ru_stime.tv_usec * 1000;
        times[0] = (jlong) usage.ru_utime.tv_sec * 1000000000 + usage.ru_utime.tv_usec * 1000 + times[1];
    }
    jlongArray array = (*env)->NewLongArray(env, 2);
    if (array != NULL) {
        (*env)->SetLongArrayRegion(env, array, 0, 2, times);
    }
    return array;
}

NATIVE(jlong, getProcessCpuTimeNs)(JNIEnv *env, jclass cls)
{
    struct timespec t;
    return clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &t) == 0 ? (jlong) t.tv_sec * 1000000000 + t.tv_nsec : -1;
}

/* The busy time of all CPUs of the machine, from /proc/stat; -1 if it cannot be read. */
NATIVE(jlong, getSystemCpuTimeNs)(JNIEnv *env, jclass cls)
{
    long long user, nice, system, idle, iowait, irq, softirq, steal = 0;
    char *stat = slurp("/proc/stat", NULL);
    int n = stat == NULL ? 0 : sscanf(stat, "cpu %lld %lld %lld %lld %lld %lld %lld %lld", &user, &nice, &system,
                                      &idle, &iowait, &irq, &softirq, &steal);
    free(stat);
    return n < 7 ? -1 : (user + nice + system + irq + softirq + steal) * (1000000000 / sysconf(_SC_CLK_TCK));
}

/* The resident set, from /proc/self/statm; -1 if it cannot be read. */
NATIVE(jlong, getProcessPhysicalMemoryUsage)(JNIEnv *env, jclass cls)
{
    long long size, resident;
    char *statm = slurp("/proc/self/statm", NULL);
    int n = statm == NULL ? 0 : sscanf(statm, "%lld %lld", &size, &resident);
    free(statm);
    return n < 2 ? -1 : resident * sysconf(_SC_PAGESIZE);
}

NATIVE(jboolean, shouldSkipThread)(JNIEnv *env, jclass cls)
{
    return agent_thread ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, teleSampleThresholdMs)(JNIEnv *env, jclass cls)
{
    return LONG_SAMPLE_MS;
}

NATIVE(jboolean, withGcPauseCounter)(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

/* The stand-in profiles no allocations and no exceptions: none are counted. */
NATIVE(jlong, getTotalCreatedObjectCount)(JNIEnv *env, jclass cls)
{
    return 0;
}

NATIVE(jlong, getTotalCreatedObjectSize)(JNIEnv *env, jclass cls)
{
    return 0;
}

NATIVE(jlong, getTotalExceptionsThrown)(JNIEnv *env, jclass cls)
{
    return 0;
}

NATIVE(jstring, getEnv)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = utf(env, name);
    jstring value = java_string(env, n != NULL ? getenv(n) : NULL);
    free(n);
    return value;
}

NATIVE(void, setEnv)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    char *n = utf(env, name), *v = utf(env, value);
    if (n != NULL && v != NULL) {
        setenv(n, v, 1);
    }
    free(n);
    free(v);
}

/* -agentpath: and this library, with which a child JVM loads it. */
static void agent_option(char *option, size_t size)
{
    char path[PATH_MAX] = "";
    library_path(path);
    snprintf(option, size, "-agentpath:%s", path);
}

/* What a child process's environment starts with (youmonitor's Processes): JAVA_TOOL_OPTIONS that load this agent. */
NATIVE(jobjectArray, getYmEnvKeysAndValues)(JNIEnv *env, jclass cls)
{
    char option[PATH_MAX + 16];
    agent_option(option, sizeof option);
    jobjectArray array = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (array != NULL) {
        (*env)->SetObjectArrayElement(env, array, 0, java_string(env, "JAVA_TOOL_OPTIONS"));
        (*env)->SetObjectArrayElement(env, array, 1, java_string(env, option));
    }
    return array;
}

/* Puts that option first in this process's JAVA_TOOL_OPTIONS, or takes it out. */
NATIVE(void, setJavaToolOptions)(JNIEnv *env, jclass cls, jboolean enable)
{
    char option[PATH_MAX + 16], *value = NULL;
    const char *old = getenv("JAVA_TOOL_OPTIONS");
    agent_option(option, sizeof option);
    old = old != NULL ? old : "";
    const char *found = strstr(old, option), *after = found != NULL ? found + strlen(option) : NULL;
    int n = enable && found == NULL ? asprintf(&value, "%s%s%s", option, *old != 0 ? " " : "", old)
            : !enable && found != NULL ? asprintf(&value, "%.*s%s", (int) (found - old), old, after + (*after == ' '))
            : -1;
    if (n < 0) {
        return;
    }
    setenv("JAVA_TOOL_OPTIONS", value, 1);
    log_line("JAVA_TOOL_OPTIONS=%s", value);
    free(value);
}

/* The arguments of the process, from /proc/self/cmdline. */
NATIVE(jobjectArray, getCommandLine)(JNIEnv *env, jclass cls)
{
    size_t length = 0;
    int count = 0;
    char *args = slurp("/proc/self/cmdline", &length);
    for (size_t i = 0; args != NULL && i < length; i++) {
        count += args[i] == 0;
    }
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    char *arg = args;
    for (int i = 0; array != NULL && i < count; i++, arg += strlen(arg) + 1) {
        (*env)->SetObjectArrayElement(env, array, i, java_string(env, arg));
    }
    free(args);
    return array;
}

NATIVE(jstring, getHostName)(JNIEnv *env, jclass cls)
{
    char name[256] = "";
    gethostname(name, sizeof name - 1);
    return java_string(env, name);
}

NATIVE(jstring, getHostId)(JNIEnv *env, jclass cls)
{
    return Java_com_alvero_Natives_getHostId(env, cls);
}

/* The log and the output. */

NATIVE(void, messageToLogFile)(JNIEnv *env, jclass cls, jstring text)
{
    char *chars = utf(env, text);
    log_text(chars != NULL ? chars : "null");
    free(chars);
}

static void write_out(JNIEnv *env, int fd, jstring text)
{
    char *chars = utf(env, text);
    for (size_t done = 0, size = chars != NULL ? strlen(chars) : 0; done < size;) {
        ssize_t n = write(fd, chars + done, size - done);
        if (n <= 0 && errno != EINTR) {
            break;
        }
        done += n > 0 ? n : 0;
    }
    free(chars);
}

NATIVE(void, messageToStdout)(JNIEnv *env, jclass cls, jstring text)
{
    write_out(env, 1, text);
}

NATIVE(void, messageToStderr)(JNIEnv *env, jclass cls, jstring text)
{
    write_out(env, 2, text);
}

/* A message for the user: to the log and to stderr. */
NATIVE(void, message)(JNIEnv *env, jclass cls, jstring summary, jstring details)
{
    char *s = utf(env, summary), *d = utf(env, details);
    log_line("%s%s%s", s != NULL ? s : "", d != NULL ? ": " : "", d != NULL ? d : "");
    fprintf(stderr, "[alvero agent] %s%s%s\n", s != NULL ? s : "", d != NULL ? ": " : "", d != NULL ? d : "");
    free(s);
    free(d);
}

NATIVE(void, messageToTable)(JNIEnv *env, jclass cls, jstring table, jstring key, jstring value)
{
    char *t = utf(env, table), *k = utf(env, key);
    log_line("[%s] %s", t != NULL ? t : "", k != NULL ? k : "");
    free(t);
    free(k);
}

NATIVE(void, setJvmProperty)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    pthread_mutex_lock(&lock);
    properties++;
    pthread_mutex_unlock(&lock);
}

/* TelemetryThread passes the JVM start time and uptime first. */
NATIVE(void, setRuntimeProperties)(JNIEnv *env, jclass cls, jlong start_ms, jlong uptime_ms, jstring a, jstring b)
{
    log_line("JVM started at %lld ms, up %lld ms", (long long) start_ms, (long long) uptime_ms);
}

NATIVE(void, addGcName)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = utf(env, name);
    log_line("Garbage collector: %s", n != NULL ? n : "");
    free(n);
}

NATIVE(void, addSnapshotInfo)(JNIEnv *env, jclass cls, jstring path, jint format, jint cause)
{
    char *p = utf(env, path);
    log_line("Snapshot %s (format %d, cause %d)", p != NULL ? p : "", format, cause);
    free(p);
}

/* Event tables. */

/* The description is the table name, the column count, then a name and a type line for each column. */
NATIVE(jint, createEventTable)(JNIEnv *env, jclass cls, jstring name, jstring description)
{
    struct table t = {utf(env, name), utf(env, description), NULL, 0, -1, -1, -1, NULL, 0, 0};
    char *copy = t.description != NULL ? strdup(t.description) : NULL, *rest = NULL;
    char *count = copy != NULL && strtok_r(copy, "\n", &rest) != NULL ? strtok_r(NULL, "\n", &rest) : NULL;
    int declared = count != NULL ? atoi(count) : 0;
    t.columns = declared;
    t.names = t.columns > 0 ? calloc(t.columns, sizeof *t.names) : NULL;
    for (int i = 0; t.names != NULL && i < t.columns; i++) {
        char *column = strtok_r(NULL, "\n", &rest);
        if (column == NULL || strtok_r(NULL, "\n", &rest) == NULL) {
            t.columns = i;
            break;
        }
        t.names[i] = strdup(column);
        t.start = strcmp(column, "uptime_ns") == 0 ? i : t.start;
        t.end = strcmp(column, "uptime_ns.end") == 0 ? i : t.end;
        t.exception = strcmp(column, "exception_str") == 0 ? i : t.exception;
    }
    free(copy);
    if (t.names == NULL || t.columns != declared || t.probe == NULL) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    struct table *bigger = realloc(tables, (table_count + 1) * sizeof *tables);
    int id = bigger != NULL ? ++table_count : -1;
    if (bigger != NULL) {
        tables = bigger;
        tables[id - 1] = t;
    }
    pthread_mutex_unlock(&lock);
    log_line("Event table %d of %s: %d columns", id, t.probe, t.columns);
    return id;
}

/* With the lock held. */
static struct table *table_of(jint id)
{
    return id >= 1 && id <= table_count ? &tables[id - 1] : NULL;
}

static char **row_of(struct table *t, jint row)
{
    return t != NULL && row >= 1 && row <= t->row_count ? t->rows[row - 1] : NULL;
}

/* Takes value (freed when it goes nowhere). */
static void set_column(jint table, jint row, int column, char *value)
{
    pthread_mutex_lock(&lock);
    struct table *t = table_of(table);
    char **r = row_of(t, row);
    if (r != NULL && column >= 0 && column < t->columns) {
        free(r[column]);
        r[column] = value;
        value = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(value);
}

NATIVE(jint, createEventTableRow)(JNIEnv *env, jclass cls, jint table)
{
    jint id = 0;
    pthread_mutex_lock(&lock);
    struct table *t = table_of(table);
    char ***bigger = t != NULL ? realloc(t->rows, (t->row_count + 1) * sizeof *t->rows) : NULL;
    char **values = bigger != NULL ? calloc(t->columns, sizeof *values) : NULL;
    if (bigger != NULL) {
        t->rows = bigger;
    }
    if (values != NULL) {
        t->rows[t->row_count] = values;
        id = ++t->row_count;
    }
    int start = t != NULL ? t->start : -1;
    pthread_mutex_unlock(&lock);
    if (id != 0) {
        set_column(table, id, start, number(uptime_ns()));
    }
    return id;
}

/* Ends the row (unless only_exception), and records the exception. */
NATIVE(void, closeEventTableRow)(JNIEnv *env, jclass cls, jint table, jint row, jboolean only_exception, jstring exception)
{
    char *text = utf(env, exception);
    long long end = uptime_ns();
    pthread_mutex_lock(&lock);
    struct table *t = table_of(table);
    char **r = row_of(t, row);
    if (r != NULL && !only_exception && t->end >= 0) {
        free(r[t->end]);
        r[t->end] = number(end);
    }
    int column = t != NULL ? t->exception : -1;
    pthread_mutex_unlock(&lock);
    if (text != NULL) {
        set_column(table, row, column, text);
    }
}

/* The row is gone: its id stays taken, and the tables at VMDeath do not list it. */
NATIVE(void, deleteEventTableRow)(JNIEnv *env, jclass cls, jint table, jint row)
{
    pthread_mutex_lock(&lock);
    struct table *t = table_of(table);
    char **r = row_of(t, row);
    for (int i = 0; r != NULL && i < t->columns; i++) {
        free(r[i]);
    }
    if (r != NULL) {
        free(r);
        t->rows[row - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, setMinimumRecordedLastingEventTime)(JNIEnv *env, jclass cls, jint table, jint minimum_ms)
{
    pthread_mutex_lock(&lock);
    struct table *t = table_of(table);
    if (t != NULL) {
        t->minimum_ms = minimum_ms;
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, setEventTableInt32Column)(JNIEnv *env, jclass cls, jint table, jint row, jint column, jint value)
{
    set_column(table, row, column, number(value));
}

NATIVE(void, setEventTableLongColumn)(JNIEnv *env, jclass cls, jint table, jint row, jint column, jlong value)
{
    set_column(table, row, column, number(value));
}

NATIVE(void, setEventTableStringColumn)(JNIEnv *env, jclass cls, jint table, jint row, jint column, jstring value)
{
    set_column(table, row, column, utf(env, value));
}

/* Object ids (JVMTI tags, from 1) and maps from objects to ints. */

NATIVE(jlong, objectGetId)(JNIEnv *env, jclass cls, jobject object)
{
    static jlong last_id;
    jlong tag = 0;
    pthread_mutex_lock(&lock);
    if (object != NULL && (*jvmti)->GetTag(jvmti, object, &tag) == JVMTI_ERROR_NONE && tag == 0
        && (*jvmti)->SetTag(jvmti, object, last_id + 1) == JVMTI_ERROR_NONE) {
        tag = ++last_id;
    }
    pthread_mutex_unlock(&lock);
    return tag;
}

/* Where id is in m, or the free slot where it goes (open addressing; capacity a power of 2). */
static int slot(const struct object_map *m, jlong id)
{
    int i = (int) (id & (m->capacity - 1));
    while (m->ids[i] != 0 && m->ids[i] != id) {
        i = (i + 1) & (m->capacity - 1);
    }
    return i;
}

static int reserve(struct object_map *m, int capacity)
{
    struct object_map bigger = {calloc(capacity, sizeof *m->ids), calloc(capacity, sizeof *m->values), capacity, m->count};
    if (bigger.ids == NULL || bigger.values == NULL) {
        free(bigger.ids);
        free(bigger.values);
        return -1;
    }
    for (int i = 0; i < m->capacity; i++) {
        int j = m->ids[i] != 0 ? slot(&bigger, m->ids[i]) : 0;
        if (m->ids[i] != 0) {
            bigger.ids[j] = m->ids[i];
            bigger.values[j] = m->values[i];
        }
    }
    free(m->ids);
    free(m->values);
    *m = bigger;
    return 0;
}

NATIVE(jlong, createObjectMap)(JNIEnv *env, jclass cls)
{
    struct object_map *m = calloc(1, sizeof *m);
    if (m != NULL && reserve(m, 16) != 0) {
        free(m);
        m = NULL;
    }
    return (jlong) (intptr_t) m;
}

NATIVE(void, deleteObjectMap)(JNIEnv *env, jclass cls, jlong map)
{
    struct object_map *m = (struct object_map *) (intptr_t) map;
    if (m != NULL) {
        free(m->ids);
        free(m->values);
        free(m);
    }
}

NATIVE(jint, objectMapGet)(JNIEnv *env, jclass cls, jlong map, jobject object)
{
    struct object_map *m = (struct object_map *) (intptr_t) map;
    jlong id = Java_com_alvero_runtime_AgentNatives_objectGetId(env, cls, object);
    pthread_mutex_lock(&lock);
    int i = slot(m, id);
    jint value = id != 0 && m->ids[i] == id ? m->values[i] : 0;
    pthread_mutex_unlock(&lock);
    return value;
}

/* Returns the value before; when atomic, sets the new one only if that was expected. */
NATIVE(jint, objectMapPut)(JNIEnv *env, jclass cls, jlong map, jobject object, jint value, jboolean atomic, jint expected)
{
    struct object_map *m = (struct object_map *) (intptr_t) map;
    jlong id = Java_com_alvero_runtime_AgentNatives_objectGetId(env, cls, object);
    pthread_mutex_lock(&lock);
    int i = id != 0 && (2 * (m->count + 1) <= m->capacity || reserve(m, 2 * m->capacity) == 0) ? slot(m, id) : -1;
    jint old = i >= 0 && m->ids[i] == id ? m->values[i] : 0;
    if (i >= 0 && (!atomic || old == expected)) {
        m->count += m->ids[i] != id;
        m->ids[i] = id;
        m->values[i] = value;
    }
    pthread_mutex_unlock(&lock);
    return old;
}

/* Telemetry counters and their latest record. */

NATIVE(jint, registerTelemetryCounter)(JNIEnv *env, jclass cls, jstring guid, jobjectArray path, jobjectArray tags)
{
    char joined[1024] = "";
    for (jsize i = 0; i < (*env)->GetArrayLength(env, path); i++) {
        char *part = utf(env, (*env)->GetObjectArrayElement(env, path, i));
        append(joined, sizeof joined, "%s%s", i > 0 ? "/" : "", part != NULL ? part : "");
        free(part);
    }
    pthread_mutex_lock(&lock);
    struct counter *bigger = realloc(counters, (counter_count + 1) * sizeof *counters);
    int id = bigger != NULL ? counter_count++ : -1;
    if (bigger != NULL) {
        counters = bigger;
        memset(&counters[id], 0, sizeof counters[id]);
        counters[id].path = strdup(joined);
        counters[id].kind = "";
    }
    pthread_mutex_unlock(&lock);
    log_line("Telemetry counter %d: %s", id, joined);
    return id;
}

static void define_counter(jint id, const char *kind)
{
    pthread_mutex_lock(&lock);
    if (id >= 0 && id < counter_count) {
        counters[id].kind = kind;
    }
    pthread_mutex_unlock(&lock);
}

/* The unit of AbsoluteValueCounter.CounterUnit: NUMBER, NS, BYTE. */
NATIVE(void, setAbsoluteCounterDefinition)(JNIEnv *env, jclass cls, jint id, jint unit, jint type)
{
    define_counter(id, unit == 1 ? " ns" : unit == 2 ? " bytes" : "");
}

NATIVE(void, setMemoryPoolDefinition)(JNIEnv *env, jclass cls, jint id, jstring name, jboolean heap)
{
    define_counter(id, heap ? " (heap pool: used, committed, init, max)" : " (non-heap pool: used, committed, init, max)");
}

NATIVE(void, setCallCounterDefinition)(JNIEnv *env, jclass cls, jint id)
{
    define_counter(id, " (calls, max ns, sum ns part, sum s)");
}

NATIVE(void, setResourceCounterDefinition)(JNIEnv *env, jclass cls, jint id)
{
    define_counter(id, " (opened, closed, recent closed max age ns, open avg age ns, open max age ns,"
                       " closed age sum ns part, closed age sum s)");
}

static void set_counter(JNIEnv *env, jint id, int count, const long long *values, jstring detail0, jstring detail1)
{
    char *details[2] = {utf(env, detail0), utf(env, detail1)};
    pthread_mutex_lock(&lock);
    if (id >= 0 && id < counter_count) {
        struct counter *c = &counters[id];
        c->count = count;
        memcpy(c->values, values, count * sizeof *values);
        for (int i = 0; i < 2; i++) {
            char *old = c->details[i];
            c->details[i] = details[i];
            details[i] = old;
        }
    }
    pthread_mutex_unlock(&lock);
    free(details[0]);
    free(details[1]);
}

NATIVE(void, setAbsoluteCounterValue)(JNIEnv *env, jclass cls, jint id, jlong value)
{
    long long values[] = {value};
    set_counter(env, id, 1, values, NULL, NULL);
}

NATIVE(void, setMemoryPoolCounterValue)(JNIEnv *env, jclass cls, jint id, jlong used, jlong committed, jlong init, jlong max)
{
    long long values[] = {used, committed, init, max};
    set_counter(env, id, 4, values, NULL, NULL);
}

NATIVE(void, setCallCounterValue)(JNIEnv *env, jclass cls, jint id, jstring detail, jlong calls, jlong max_ns,
                                  jint sum_nano, jlong sum_s)
{
    long long values[] = {calls, max_ns, sum_nano, sum_s};
    set_counter(env, id, 4, values, detail, NULL);
}

NATIVE(void, setResourceCounterValue)(JNIEnv *env, jclass cls, jint id, jlong opened, jlong closed, jlong closed_max_ns,
                                      jlong open_avg_ns, jlong open_max_ns, jint sum_nano, jlong sum_s,
                                      jstring closed_detail, jstring open_detail)
{
    long long values[] = {opened, closed, closed_max_ns, open_avg_ns, open_max_ns, sum_nano, sum_s};
    set_counter(env, id, 7, values, closed_detail, open_detail);
}

NATIVE(void, storeTelemetryRecord)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    long stored = ++records;
    int count = counter_count;
    pthread_mutex_unlock(&lock);
    if (stored == 1) {
        log_line("Telemetry record 1 stored, %d counters", count);
    }
}

/* Probes: the built-in ones and those registered, in their activity modes. */

/* Its index in probes; -1 for another name. With the lock held. */
static int probe_index(const char *name)
{
    for (int i = 0; name != NULL && i < probe_count; i++) {
        if (strcmp(probes[i].name, name) == 0) {
            return i;
        }
    }
    return -1;
}

/* Adds the probe, on; one that is there already is turned on. */
static void register_probe(const char *name)
{
    pthread_mutex_lock(&lock);
    int i = probe_index(name);
    struct probe *bigger = i < 0 ? realloc(probes, (probe_count + 1) * sizeof *probes) : probes;
    if (i < 0 && bigger != NULL) {
        probes = bigger;
        i = probe_count++;
        probes[i].name = strdup(name);
    }
    if (i >= 0) {
        probes[i].mode = MODE_ON;
    }
    pthread_mutex_unlock(&lock);
    log_line("Probe %s registered; the stand-in weaves nothing, so its callbacks do not run", name);
}

NATIVE(jobjectArray, getProbes)(JNIEnv *env, jclass cls, jint mode)
{
    int count = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < probe_count; i++) {
        count += probes[i].mode == mode;
    }
    jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0, j = 0; names != NULL && i < probe_count; i++) {
        if (probes[i].mode == mode) {
            (*env)->SetObjectArrayElement(env, names, j++, java_string(env, probes[i].name));
        }
    }
    pthread_mutex_unlock(&lock);
    return names;
}

/* A probe in AUTO mode is not on: the stand-in has none of the engine's conditions that turn it on. */
NATIVE(jboolean, isProbeOn)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = utf(env, name);
    pthread_mutex_lock(&lock);
    int i = probe_index(n);
    free(n);
    jboolean on = i >= 0 && probes[i].mode == MODE_ON;
    pthread_mutex_unlock(&lock);
    return on;
}

/* All or nothing: the first unknown probe or mode is the error returned, and then no mode changes. */
NATIVE(jstring, setProbeActivityModes)(JNIEnv *env, jclass cls, jobjectArray names, jintArray states)
{
    char failure[512] = "";
    jsize count = (*env)->GetArrayLength(env, names);
    jint *modes = count == (*env)->GetArrayLength(env, states) ? (*env)->GetIntArrayElements(env, states, NULL) : NULL;
    int *indexes = calloc(count + 1, sizeof *indexes);
    if (modes == NULL || indexes == NULL) {
        snprintf(failure, sizeof failure, "%d probe names and %d modes", (int) count, (int) (*env)->GetArrayLength(env, states));
    }
    for (jsize i = 0; failure[0] == 0 && i < count; i++) {
        char *n = utf(env, (*env)->GetObjectArrayElement(env, names, i));
        indexes[i] = probe_index(n);
        if (indexes[i] < 0) {
            snprintf(failure, sizeof failure, "Unknown probe: %s", n != NULL ? n : "null");
        } else if (modes[i] != MODE_OFF && modes[i] != MODE_ON && modes[i] != MODE_AUTO) {
            snprintf(failure, sizeof failure, "Unknown activity mode %d of the probe %s", modes[i], n);
        }
        free(n);
    }
    pthread_mutex_lock(&lock);
    for (jsize i = 0; failure[0] == 0 && i < count; i++) {
        probes[indexes[i]].mode = modes[i];
    }
    pthread_mutex_unlock(&lock);
    if (modes != NULL) {
        (*env)->ReleaseIntArrayElements(env, states, modes, JNI_ABORT);
    }
    free(indexes);
    log_line("Probe activity modes: %s", failure[0] != 0 ? failure : "set");
    return failure[0] != 0 ? java_string(env, failure) : NULL;
}

/* Profiling, snapshots and generations. The stand-in profiles nothing. */

/*
 * What the profiling-mode natives (which the trigger actions call) set is the state that the agent's API
 * server reports: they perform its v2 command of the same effect, with these parameters (a JSON object).
 */
static void set_mode(JNIEnv *env, const char *command, const char *params)
{
    log_line("Profiling: %s %s", command, params);
    call_static(env, API_SERVER, "performV2", "(Ljava/lang/String;Ljava/lang/String;)V", java_string(env, command),
                java_string(env, params));
}

/*
 * AgentNatives.CPU_MODE_*; sampling is the plain kind for (false, false), async for timestamp, periodic
 * (wall time) for sampling and timestamp, as the trigger actions pass them.
 */
NATIVE(void, setCpuProfilingMode)(JNIEnv *env, jclass cls, jint mode, jboolean sampling, jboolean timestamp)
{
    switch (mode) {
    case 0: set_mode(env, "stopCpuProfiling", "{}"); break;
    case 1: set_mode(env, !timestamp ? "startSampling" : sampling ? "startAsyncSamplingPeriodic" : "startAsyncSamplingCpu", "{}"); break;
    case 4: set_mode(env, "startTracing", "{}"); break;
    case 5: set_mode(env, "startCallCounting", "{}"); break;
    default: error("Unknown CPU profiling mode %d", mode);
    }
}

/* AgentNatives.ALLOC_MODE_*; the interval (bytes) of 0 is the default. */
NATIVE(void, setAllocationProfilingMode)(JNIEnv *env, jclass cls, jint mode, jint interval)
{
    char params[128];
    const char *name = mode == 1 ? "bci" : mode == 3 ? "heapSampling" : mode == 4 ? "counting" : NULL;
    snprintf(params, sizeof params, "{\"mode\":\"%s\"", name != NULL ? name : "");
    if (interval > 0 && (mode == 1 || mode == 3)) {
        append(params, sizeof params, ",\"%s\":%d", mode == 1 ? "recordEach" : "heapSamplingInterval", interval);
    }
    append(params, sizeof params, "}");
    if (mode == 0) {
        set_mode(env, "stopAllocationProfiling", "{}");
    } else if (name != NULL) {
        set_mode(env, "startAllocationProfiling", params);
    } else {
        error("Unknown allocation profiling mode %d", mode);
    }
}

/* These natives perform the v2 command of their own name, which takes no parameters. */
#define MODE_COMMAND(name) NATIVE(void, name)(JNIEnv *env, jclass cls) { set_mode(env, #name, "{}"); }

MODE_COMMAND(startMonitorProfiling)
MODE_COMMAND(stopMonitorProfiling)
MODE_COMMAND(startThreadProfiling)
MODE_COMMAND(stopThreadProfiling)
MODE_COMMAND(startExceptionProfiling)
MODE_COMMAND(stopExceptionProfiling)
MODE_COMMAND(startTelemetry)
MODE_COMMAND(stopTelemetry)

/*
 * The performance and memory snapshots are the profiling engine's own format, which the stand-in does not
 * have: it answers with the error, and removes the file that the runtime made for the snapshot.
 */
NATIVE(jstring, captureSnapshot)(JNIEnv *env, jclass cls, jstring path, jstring annotation, jint format, jint cause)
{
    char *p = utf(env, path);
    if (p != NULL) {
        unlink(p);
    }
    free(p);
    return java_string(env, format == 0 ? "this agent captures no performance snapshots (it profiles nothing); capture an HPROF or a JFR snapshot"
                                 : "this agent captures no memory snapshots in the profiler format; capture an HPROF snapshot");
}

/* Objects belong to no generation: the stand-in records no allocations. The generations are counted in the log. */
NATIVE(void, advanceGeneration)(JNIEnv *env, jclass cls, jstring description)
{
    char *d = utf(env, description);
    pthread_mutex_lock(&lock);
    int number = ++generation;
    pthread_mutex_unlock(&lock);
    log_line("Generation %d: %s", number, d != NULL ? d : "");
    free(d);
}

NATIVE(jboolean, forceGarbageCollectionJvmti)(JNIEnv *env, jclass cls)
{
    return (*jvmti)->ForceGarbageCollection(jvmti) == JVMTI_ERROR_NONE ? JNI_TRUE : JNI_FALSE;
}

/* Fields, methods and classes through JNI (JniField, JniMethod, Core's app-server support). */

/* The id of a field or method, as a long; 0, with NoSuchFieldError or NoSuchMethodError pending, if there is none. */
static jlong member_id(JNIEnv *env, jclass owner, jstring name, jstring signature, jboolean is_static, int method)
{
    char *n = utf(env, name), *s = utf(env, signature);
    void *id = NULL;
    if (n != NULL && s != NULL && method) {
        id = is_static ? (void *) (*env)->GetStaticMethodID(env, owner, n, s) : (void *) (*env)->GetMethodID(env, owner, n, s);
    } else if (n != NULL && s != NULL) {
        id = is_static ? (void *) (*env)->GetStaticFieldID(env, owner, n, s) : (void *) (*env)->GetFieldID(env, owner, n, s);
    }
    free(n);
    free(s);
    return (jlong) (intptr_t) id;
}

NATIVE(jlong, getFieldId)(JNIEnv *env, jclass cls, jclass owner, jstring name, jstring signature, jboolean is_static)
{
    return member_id(env, owner, name, signature, is_static, 0);
}

NATIVE(jobject, getFieldObjectValue)(JNIEnv *env, jclass cls, jclass owner, jobject instance, jlong field)
{
    jfieldID id = (jfieldID) (intptr_t) field;
    return instance == NULL ? (*env)->GetStaticObjectField(env, owner, id) : (*env)->GetObjectField(env, instance, id);
}

NATIVE(void, setFieldObjectValue)(JNIEnv *env, jclass cls, jclass owner, jobject instance, jlong field, jobject value)
{
    jfieldID id = (jfieldID) (intptr_t) field;
    if (instance == NULL) {
        (*env)->SetStaticObjectField(env, owner, id, value);
    } else {
        (*env)->SetObjectField(env, instance, id, value);
    }
}

#define FIELD(Type) (instance == NULL ? (*env)->GetStatic##Type##Field(env, owner, id) : (*env)->Get##Type##Field(env, instance, id))

/* The value widened to a long; a float or double as its bits, as JniFieldBase reads them. */
NATIVE(jlong, getFieldPrimValue)(JNIEnv *env, jclass cls, jclass owner, jobject instance, jlong field, jint type)
{
    jfieldID id = (jfieldID) (intptr_t) field;
    jint float_bits;
    jlong double_bits;
    jfloat f;
    jdouble d;
    switch (type) {
    case 'Z': return FIELD(Boolean);
    case 'B': return FIELD(Byte);
    case 'C': return FIELD(Char);
    case 'S': return FIELD(Short);
    case 'I': return FIELD(Int);
    case 'J': return FIELD(Long);
    case 'F': f = FIELD(Float); memcpy(&float_bits, &f, sizeof f); return float_bits;
    case 'D': d = FIELD(Double); memcpy(&double_bits, &d, sizeof d); return double_bits;
    default:
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not a primitive type");
        return 0;
    }
}

NATIVE(jlong, getMethodId)(JNIEnv *env, jclass cls, jclass owner, jstring name, jstring signature, jboolean is_static)
{
    return member_id(env, owner, name, signature, is_static, 1);
}

/* The arguments: objects from args, primitives (bit i of prim_bits) from prepared, as JniMethodBase packs them. */
static jvalue *arguments(JNIEnv *env, jlong prim_bits, jobjectArray args, jlongArray prepared)
{
    jsize count = (*env)->GetArrayLength(env, args);
    jvalue *values = calloc(count + 1, sizeof *values);
    jlong *primitives = prepared != NULL ? (*env)->GetLongArrayElements(env, prepared, NULL) : NULL;
    for (jsize i = 0; values != NULL && i < count; i++) {
        if (prim_bits >> i & 1) {
            values[i].j = primitives != NULL ? primitives[i] : 0;
        } else {
            values[i].l = (*env)->GetObjectArrayElement(env, args, i);
        }
    }
    if (primitives != NULL) {
        (*env)->ReleaseLongArrayElements(env, prepared, primitives, JNI_ABORT);
    }
    return values;
}

NATIVE(jobject, callObjectMethod)(JNIEnv *env, jclass cls, jclass owner, jobject instance, jlong method, jlong prim_bits,
                                  jobjectArray args, jlongArray prepared)
{
    jmethodID id = (jmethodID) (intptr_t) method;
    jvalue *values = arguments(env, prim_bits, args, prepared);
    jobject result = values == NULL ? NULL
                     : instance == NULL ? (*env)->CallStaticObjectMethodA(env, owner, id, values)
                                        : (*env)->CallObjectMethodA(env, instance, id, values);
    free(values);
    return result;
}

#define CALL(Type) (instance == NULL ? (*env)->CallStatic##Type##MethodA(env, owner, id, values) \
                                     : (*env)->Call##Type##MethodA(env, instance, id, values))

/* The result widened to a long, as getFieldPrimValue gives it; 0 for void. */
NATIVE(jlong, callPrimOrVoidMethod)(JNIEnv *env, jclass cls, jclass owner, jobject instance, jlong method, jlong prim_bits,
                                    jint type, jobjectArray args, jlongArray prepared)
{
    jmethodID id = (jmethodID) (intptr_t) method;
    jvalue *values = arguments(env, prim_bits, args, prepared);
    jlong result = 0;
    jfloat f;
    jdouble d;
    jint float_bits;
    switch (values != NULL ? type : 0) {
    case 'V':
        if (instance == NULL) {
            (*env)->CallStaticVoidMethodA(env, owner, id, values);
        } else {
            (*env)->CallVoidMethodA(env, instance, id, values);
        }
        break;
    case 'Z': result = CALL(Boolean); break;
    case 'B': result = CALL(Byte); break;
    case 'C': result = CALL(Char); break;
    case 'S': result = CALL(Short); break;
    case 'I': result = CALL(Int); break;
    case 'J': result = CALL(Long); break;
    case 'F': f = CALL(Float); memcpy(&float_bits, &f, sizeof f); result = float_bits; break;
    case 'D': d = CALL(Double); memcpy(&result, &d, sizeof d); break;
    default: (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not a primitive type");
    }
    free(values);
    return result;
}

/* A loaded class of that name (of any loader), or null. */
NATIVE(jclass, findLoadedClass)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = utf(env, name), *wanted = NULL, *signature;
    jint count = 0;
    jclass *classes = NULL, found = NULL;
    if (n == NULL || asprintf(&wanted, "L%s;", n) < 0
        || (*jvmti)->GetLoadedClasses(jvmti, &count, &classes) != JVMTI_ERROR_NONE) {
        count = 0;
    }
    for (char *p = wanted; p != NULL && *p != 0; p++) {
        *p = *p == '.' ? '/' : *p;
    }
    for (jint i = 0; i < count; i++) {
        if (found == NULL && (*jvmti)->GetClassSignature(jvmti, classes[i], &signature, NULL) == JVMTI_ERROR_NONE) {
            found = strcmp(signature, wanted) == 0 ? classes[i] : NULL;
            (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
        }
        if (classes[i] != found) {
            (*env)->DeleteLocalRef(env, classes[i]);
        }
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
    free(n);
    free(wanted);
    return found;
}

/* Method patterns: CLASS : METHOD ( [TYPE {, TYPE}] ) [RETURN_TYPE], names with '*' wildcards. */

static const char *skip_blanks(const char *p)
{
    return p + strspn(p, " \t");
}

static const char *skip_name(const char *p, const char *extra)
{
    while (isalnum((unsigned char) *p) || (unsigned char) *p >= 0x80 || (*p != 0 && strchr(extra, *p) != NULL)) {
        p++;
    }
    return p;
}

static const char *check_method_pattern(const char *pattern)
{
    const char *name = skip_blanks(pattern), *p = skip_name(name, "_$.*");
    if (p == name) {
        return "class name expected";
    }
    if (*(p = skip_blanks(p)) != ':') {
        return "':' expected after the class name";
    }
    name = skip_blanks(p + 1);
    if ((p = skip_name(name, "_$*<>")) == name) {
        return "method name expected";
    }
    if (*(p = skip_blanks(p)) != '(') {
        return "'(' expected after the method name";
    }
    for (p = skip_blanks(p + 1); *p != ')'; ) {
        name = p;
        if ((p = skip_name(name, "_$.*[]")) == name) {
            return "parameter type expected";
        }
        if (*(p = skip_blanks(p)) == ',') {
            p = skip_blanks(p + 1);
        } else if (*p != ')') {
            return "',' or ')' expected after a parameter type";
        }
    }
    return *skip_blanks(skip_name(skip_blanks(p + 1), "_$.*[]")) != 0 ? "unexpected text after the return type" : NULL;
}

NATIVE(jstring, validateMethodPattern)(JNIEnv *env, jclass cls, jstring pattern)
{
    char *chars = utf(env, pattern);
    const char *error = chars != NULL ? check_method_pattern(chars) : "no pattern";
    free(chars);
    return error != NULL ? java_string(env, error) : NULL;
}

/*
 * Registered probes: the stand-in lists them, but weaves nothing, so their callbacks never run. The generated
 * probes of method listeners are defined from the template, and the classes of registered probes that are not
 * loaded yet, in the class loader that holds the runtime (the stand-in puts the jar on the system class
 * loader's path), where Core finds them by name.
 */

#define TEMPLATE "/com/alvero/probes/triggers/MethodListenerProbe.class"

/* The size of each kind of constant pool entry, by its tag; a Utf8 entry (1) is 3 bytes and its text. */
static const unsigned char pool_entry_sizes[21] = {[3] = 5, [4] = 5, [5] = 9, [6] = 9, [7] = 3, [8] = 3, [9] = 5,
    [10] = 5, [11] = 5, [12] = 5, [15] = 4, [16] = 3, [17] = 5, [18] = 5, [19] = 3, [20] = 3};

static int u2(const unsigned char *b)
{
    return b[0] << 8 | b[1];
}

/*
 * The offsets of a class file's constant pool entries, by their index (to free; 0 for the unused ones), their
 * count in *count and the offset after the pool in *end; NULL if it is not a class file.
 */
static size_t *pool_entries(const unsigned char *b, size_t length, int *count, size_t *end)
{
    if (length < 10 || b[0] != 0xCA || b[1] != 0xFE || b[2] != 0xBA || b[3] != 0xBE) {
        return NULL;
    }
    *count = u2(b + 8);
    size_t *entries = calloc(*count + 1, sizeof *entries);
    *end = 10;
    for (int i = 1; entries != NULL && i < *count; i++) {
        int tag = *end < length ? b[*end] : 0;
        size_t size = tag == 1 && *end + 3 <= length ? 3 + u2(b + *end + 1) : tag < 21 ? pool_entry_sizes[tag] : 0;
        if (size == 0 || *end + size > length) {
            free(entries);
            return NULL;
        }
        entries[i] = *end;
        *end += size;
        i += tag == 5 || tag == 6;  /* a long or a double takes two indexes */
    }
    return entries;
}

/* The binary name of the class in a class file (to free); NULL if it is not a class file. */
static char *class_name(const unsigned char *b, size_t length)
{
    int count = 0;
    size_t end, at = 0, *entries = pool_entries(b, length, &count, &end);
    int index = entries != NULL && end + 4 <= length ? u2(b + end + 2) : 0;
    if (index > 0 && index < count && entries[index] != 0 && b[entries[index]] == 7) {
        index = u2(b + entries[index] + 1);
        at = index > 0 && index < count && entries[index] != 0 && b[entries[index]] == 1 ? entries[index] : 0;
    }
    char *name = at != 0 ? strndup((const char *) b + at + 3, u2(b + at + 1)) : NULL;
    for (char *p = name; p != NULL && *p != 0; p++) {
        *p = *p == '/' ? '.' : *p;
    }
    free(entries);
    return name;
}

/* text with each macro in it replaced by value; takes text, the result is to free. */
static char *replace(char *text, const char *macro, const char *value)
{
    char *at = *macro != 0 ? strstr(text, macro) : NULL, *result = NULL;
    if (at == NULL) {
        return text;
    }
    char *rest = replace(strdup(at + strlen(macro)), macro, value);
    if (asprintf(&result, "%.*s%s%s", (int) (at - text), text, value, rest) < 0) {
        result = NULL;
    }
    free(text);
    free(rest);
    return result;
}

/*
 * The template's class file with each macro of the (macro, value) pairs replaced by its value in the strings of
 * its constant pool: the class name (in its name and descriptors), the annotations' values, the callbacks' names.
 */
NATIVE(jbyteArray, patchTemplateClass)(JNIEnv *env, jclass cls, jobjectArray pairs)
{
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls), "getResourceAsStream",
                                        "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, cls, get, java_string(env, TEMPLATE));
    jbyteArray template = in != NULL ? call_static(env, "com/alvero/util/FileUtil", "read", "(Ljava/io/InputStream;)[B", in).l : NULL;
    if (in != NULL) {
        (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V"));
    }
    jsize length = template != NULL && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, template) : 0;
    unsigned char *b = length > 0 ? (unsigned char *) (*env)->GetByteArrayElements(env, template, NULL) : NULL;
    int count = 0;
    size_t end, size = 0, *entries = b != NULL ? pool_entries(b, length, &count, &end) : NULL;
    char *patched = NULL;
    FILE *out = entries != NULL ? open_memstream(&patched, &size) : NULL;
    jsize pair_count = (*env)->GetArrayLength(env, pairs) / 2;
    char **pair_texts = calloc(2 * pair_count + 1, sizeof *pair_texts);
    for (jsize j = 0; pair_texts != NULL && j < 2 * pair_count; j++) {
        pair_texts[j] = utf(env, (*env)->GetObjectArrayElement(env, pairs, j));
    }
    size_t copied = 0;
    for (int i = 1; out != NULL && i < count; i++) {
        size_t at = entries[i];
        if (at == 0 || b[at] != 1) {
            continue;
        }
        fwrite(b + copied, 1, at - copied, out);
        copied = at + 3 + u2(b + at + 1);
        char *text = strndup((const char *) b + at + 3, u2(b + at + 1));
        for (jsize j = 0; text != NULL && pair_texts != NULL && j < pair_count; j++) {
            const char *macro = pair_texts[2 * j], *value = pair_texts[2 * j + 1];
            text = macro != NULL ? replace(text, macro, value != NULL ? value : "") : text;
        }
        size_t text_length = text != NULL ? strlen(text) : 0;
        fputc(1, out);
        fputc((int) (text_length >> 8), out);
        fputc((int) (text_length & 0xFF), out);
        fwrite(text, 1, text_length, out);
        free(text);
    }
    if (out != NULL) {
        fwrite(b + copied, 1, length - copied, out);
    }
    if (b != NULL) {
        (*env)->ReleaseByteArrayElements(env, template, (jbyte *) b, JNI_ABORT);
    }
    for (jsize j = 0; pair_texts != NULL && j < 2 * pair_count; j++) {
        free(pair_texts[j]);
    }
    free(pair_texts);
    free(entries);
    if (out == NULL || fclose(out) != 0) {
        failed(env, "patchTemplateClass");
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Cannot read the class " TEMPLATE);
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) patched);
    }
    free(patched);
    return result;
}

/*
 * null separates a probe and its nested classes from the next; a class that is not nested in the probe before it
 * is a probe too. All or nothing: a byte array that is not a class file is the error, and then none is registered.
 * The stand-in takes the boot class loader's path and retransformation as they are: there is nothing to weave.
 */
NATIVE(jstring, registerProbesByBytecode)(JNIEnv *env, jclass cls, jobjectArray classes, jboolean boot, jboolean retransform)
{
    char failure[512] = "";
    jsize count = (*env)->GetArrayLength(env, classes);
    char **names = calloc(count + 1, sizeof *names);
    for (jsize i = 0; names != NULL && failure[0] == 0 && i < count; i++) {
        jbyteArray bytes = (*env)->GetObjectArrayElement(env, classes, i);
        jbyte *b = bytes != NULL ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
        names[i] = b != NULL ? class_name((unsigned char *) b, (*env)->GetArrayLength(env, bytes)) : NULL;
        if (b != NULL && names[i] == NULL) {
            snprintf(failure, sizeof failure, "Class %d of the probes is not a class file", (int) i + 1);
        }
        if (b != NULL) {
            (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
        }
    }
    jobject loader = NULL;
    (*jvmti)->GetClassLoader(jvmti, cls, &loader);
    const char *probe = NULL;
    for (jsize i = 0; names != NULL && failure[0] == 0 && i < count; i++) {
        size_t outer = probe != NULL ? strlen(probe) : 0;
        if (names[i] == NULL) {
            probe = NULL;
            continue;
        }
        if (Java_com_alvero_runtime_AgentNatives_findLoadedClass(env, cls, java_string(env, names[i])) == NULL) {
            jbyteArray bytes = (*env)->GetObjectArrayElement(env, classes, i);
            jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
            jclass defined = (*env)->DefineClass(env, NULL, loader, b, (*env)->GetArrayLength(env, bytes));
            (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
            if (defined == NULL && failed(env, names[i])) {
                snprintf(failure, sizeof failure, "Cannot define the probe class %s", names[i]);
            }
        }
        if (failure[0] == 0 && (probe == NULL || strncmp(names[i], probe, outer) != 0 || names[i][outer] != '$')) {
            probe = names[i];
            register_probe(probe);
        }
    }
    for (jsize i = 0; names != NULL && i < count; i++) {
        free(names[i]);
    }
    free(names);
    return failure[0] != 0 ? java_string(env, failure) : NULL;
}

/* All or nothing: a name that the runtime's class loader cannot load is the error, and then none is registered. */
NATIVE(jstring, registerProbesByName)(JNIEnv *env, jclass cls, jobjectArray names)
{
    char failure[512] = "";
    jsize count = (*env)->GetArrayLength(env, names);
    jobject loader = NULL;
    (*jvmti)->GetClassLoader(jvmti, cls, &loader);
    for (jsize i = 0; failure[0] == 0 && i < count; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, i);
        if (call_static(env, "java/lang/Class", "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;",
                        name, JNI_FALSE, loader).l == NULL) {
            char *n = utf(env, name);
            snprintf(failure, sizeof failure, "Cannot load the probe class %s", n != NULL ? n : "null");
            free(n);
        }
    }
    for (jsize i = 0; failure[0] == 0 && i < count; i++) {
        char *n = utf(env, (*env)->GetObjectArrayElement(env, names, i));
        register_probe(n);
        free(n);
    }
    return failure[0] != 0 ? java_string(env, failure) : NULL;
}

NATIVE(void, unregisterProbes)(JNIEnv *env, jclass cls, jobjectArray names)
{
    for (jsize i = 0; i < (*env)->GetArrayLength(env, names); i++) {
        char *n = utf(env, (*env)->GetObjectArrayElement(env, names, i));
        pthread_mutex_lock(&lock);
        int found = probe_index(n);
        if (found >= 0) {
            free(probes[found].name);
            memmove(probes + found, probes + found + 1, (--probe_count - found) * sizeof *probes);
        }
        pthread_mutex_unlock(&lock);
        log_line(found >= 0 ? "Probe %s unregistered" : "Probe %s is not registered", n != NULL ? n : "null");
        free(n);
    }
}

#define N(name, signature) {#name, signature, (void *) Java_com_alvero_runtime_AgentNatives_##name}

/* Bound explicitly: when attached, the JVM looks for natives in the agent only after Agent_OnAttach returns. */
static JNINativeMethod natives[] = {
    N(getPid, "()I"),
    N(getTimeNsForTracing, "()J"),
    N(getUptimeNs, "()J"),
    N(getUptimeMs, "()J"),
    N(getPhase, "()I"),
    N(getProcessCpuTimeSplitNs, "()[J"),
    N(getProcessCpuTimeNs, "()J"),
    N(getSystemCpuTimeNs, "()J"),
    N(getProcessPhysicalMemoryUsage, "()J"),
    N(shouldSkipThread, "()Z"),
    N(teleSampleThresholdMs, "()I"),
    N(withGcPauseCounter, "()Z"),
    N(getTotalCreatedObjectCount, "()J"),
    N(getTotalCreatedObjectSize, "()J"),
    N(getTotalExceptionsThrown, "()J"),
    N(getEnv, "(Ljava/lang/String;)Ljava/lang/String;"),
    N(setEnv, "(Ljava/lang/String;Ljava/lang/String;)V"),
    N(getYmEnvKeysAndValues, "()[Ljava/lang/String;"),
    N(setJavaToolOptions, "(Z)V"),
    N(getCommandLine, "()[Ljava/lang/String;"),
    N(getHostName, "()Ljava/lang/String;"),
    N(getHostId, "()Ljava/lang/String;"),
    N(messageToLogFile, "(Ljava/lang/String;)V"),
    N(messageToStdout, "(Ljava/lang/String;)V"),
    N(messageToStderr, "(Ljava/lang/String;)V"),
    N(message, "(Ljava/lang/String;Ljava/lang/String;)V"),
    N(messageToTable, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
    N(setJvmProperty, "(Ljava/lang/String;Ljava/lang/String;)V"),
    N(setRuntimeProperties, "(JJLjava/lang/String;Ljava/lang/String;)V"),
    N(addGcName, "(Ljava/lang/String;)V"),
    N(addSnapshotInfo, "(Ljava/lang/String;II)V"),
    N(createEventTable, "(Ljava/lang/String;Ljava/lang/String;)I"),
    N(createEventTableRow, "(I)I"),
    N(closeEventTableRow, "(IIZLjava/lang/String;)V"),
    N(deleteEventTableRow, "(II)V"),
    N(setMinimumRecordedLastingEventTime, "(II)V"),
    N(setEventTableInt32Column, "(IIII)V"),
    N(setEventTableLongColumn, "(IIIJ)V"),
    N(setEventTableStringColumn, "(IIILjava/lang/String;)V"),
    N(objectGetId, "(Ljava/lang/Object;)J"),
    N(createObjectMap, "()J"),
    N(deleteObjectMap, "(J)V"),
    N(objectMapGet, "(JLjava/lang/Object;)I"),
    N(objectMapPut, "(JLjava/lang/Object;IZI)I"),
    N(registerTelemetryCounter, "(Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)I"),
    N(setAbsoluteCounterDefinition, "(III)V"),
    N(setMemoryPoolDefinition, "(ILjava/lang/String;Z)V"),
    N(setCallCounterDefinition, "(I)V"),
    N(setResourceCounterDefinition, "(I)V"),
    N(setAbsoluteCounterValue, "(IJ)V"),
    N(setMemoryPoolCounterValue, "(IJJJJ)V"),
    N(setCallCounterValue, "(ILjava/lang/String;JJIJ)V"),
    N(setResourceCounterValue, "(IJJJJJIJLjava/lang/String;Ljava/lang/String;)V"),
    N(storeTelemetryRecord, "()V"),
    N(getProbes, "(I)[Ljava/lang/String;"),
    N(isProbeOn, "(Ljava/lang/String;)Z"),
    N(setProbeActivityModes, "([Ljava/lang/String;[I)Ljava/lang/String;"),
    N(registerProbesByName, "([Ljava/lang/String;)Ljava/lang/String;"),
    N(registerProbesByBytecode, "([[BZZ)Ljava/lang/String;"),
    N(unregisterProbes, "([Ljava/lang/String;)V"),
    N(patchTemplateClass, "([Ljava/lang/String;)[B"),
    N(setCpuProfilingMode, "(IZZ)V"),
    N(setAllocationProfilingMode, "(II)V"),
    N(startMonitorProfiling, "()V"),
    N(stopMonitorProfiling, "()V"),
    N(startThreadProfiling, "()V"),
    N(stopThreadProfiling, "()V"),
    N(startExceptionProfiling, "()V"),
    N(stopExceptionProfiling, "()V"),
    N(startTelemetry, "()V"),
    N(stopTelemetry, "()V"),
    N(captureSnapshot, "(Ljava/lang/String;Ljava/lang/String;II)Ljava/lang/String;"),
    N(advanceGeneration, "(Ljava/lang/String;)V"),
    N(forceGarbageCollectionJvmti, "()Z"),
    N(getFieldId, "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Z)J"),
    N(getFieldObjectValue, "(Ljava/lang/Class;Ljava/lang/Object;J)Ljava/lang/Object;"),
    N(setFieldObjectValue, "(Ljava/lang/Class;Ljava/lang/Object;JLjava/lang/Object;)V"),
    N(getFieldPrimValue, "(Ljava/lang/Class;Ljava/lang/Object;JI)J"),
    N(getMethodId, "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Z)J"),
    N(callObjectMethod, "(Ljava/lang/Class;Ljava/lang/Object;JJ[Ljava/lang/Object;[J)Ljava/lang/Object;"),
    N(callPrimOrVoidMethod, "(Ljava/lang/Class;Ljava/lang/Object;JJI[Ljava/lang/Object;[J)J"),
    N(findLoadedClass, "(Ljava/lang/String;)Ljava/lang/Class;"),
    N(validateMethodPattern, "(Ljava/lang/String;)Ljava/lang/String;"),
};

static int register_natives(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/alvero/runtime/AgentNatives");
    return cls == NULL ? -1 : (*env)->RegisterNatives(env, cls, natives, sizeof natives / sizeof natives[0]);
}
