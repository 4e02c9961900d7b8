/*
 * Stand-in for the profiler's native JVMTI agent library (libyjpagent.so), which is no part of these
 * sources. It profiles nothing. This file loads it; runtime.c starts the profiler's Java runtime.
 *
 * Loaded into a JVM (-agentpath, or VirtualMachine.loadAgentPath), it reads the startup options, holds a
 * loopback TCP port of the range 10001-10010 open (until the agent's API server takes it over, runtime.c)
 * and publishes a marker for its process: one file per pid in MARKER_DIR, with lines "start=" (the process
 * start time, so a reused pid does not pass for the old one), "port=", "address=" and "app_name=". The
 * marker is removed at exit; markers of dead processes are ignored and removed by the reader. Then it
 * starts the runtime (runtime.c).
 *
 * Loaded with System.load by the attach tool, it implements the com.alvero.Natives methods that the
 * attach paths call, reading /proc and the OS. Nothing else of Natives is here.
 */
#include "agent.h"

#include <dirent.h>
#include <elf.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pwd.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define MARKER_DIR P_tmpdir "/.alvero-agents"
/* What Agent_OnAttach answers when the agent is already loaded; the attach tool exits with 40 then. */
#define ALREADY_LOADED 101

struct marker {
    long long start;
    int port;
    char address[64];
    char app_name[256];
};

/* The agent's listening socket, held open until the agent's API server listens on its port. */
int listen_fd = -1;

/* Reads a whole file into a NUL-terminated buffer that the caller frees; NULL if it cannot. */
char *slurp(const char *path, size_t *length)
{
    size_t size = 4096, n = 0;
    ssize_t r;
    char *buf = malloc(size);
    int fd = buf == NULL ? -1 : open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        free(buf);
        return NULL;
    }
    /* Files under /proc tell no size, so this reads until the end. */
    while ((r = read(fd, buf + n, size - n - 1)) > 0) {
        n += r;
        char *bigger = n + 1 < size ? buf : realloc(buf, size *= 2);
        if (bigger == NULL) {
            r = -1;
            break;
        }
        buf = bigger;
    }
    close(fd);
    if (r < 0) {
        free(buf);
        return NULL;
    }
    buf[n] = 0;
    if (length != NULL) {
        *length = n;
    }
    return buf;
}

/* A file of /proc/PID, as slurp reads it. */
static char *process_file(int pid, const char *name, size_t *length)
{
    char path[64];
    snprintf(path, sizeof path, "/proc/%d/%s", pid, name);
    return slurp(path, length);
}

/* Field n (counted from 1, as in proc(5)) of /proc/PID/stat, for n >= 3; -1 if it cannot be read. */
long long stat_field(int pid, int n)
{
    long long value = -1;
    char *stat = process_file(pid, "stat", NULL);
    /* The command name (field 2) is in parentheses and may hold spaces, so fields count from its end. */
    char *p = stat == NULL ? NULL : strrchr(stat, ')');
    for (int i = 2; p != NULL && i < n; i++) {
        p = strchr(p + 1, ' ');
    }
    if (p != NULL) {
        value = strtoll(p + 1, NULL, 10);
    }
    free(stat);
    return value;
}

static int is_live(int pid)
{
    return pid > 0 && (kill(pid, 0) == 0 || errno == EPERM);
}

static void marker_path(char *path, size_t size, int pid)
{
    snprintf(path, size, "%s/%d", MARKER_DIR, pid);
}

/* Reads the marker of a running process; -1 if there is none or it belongs to an earlier process. */
static int read_marker(int pid, struct marker *m)
{
    char path[256], *rest = NULL;
    marker_path(path, sizeof path, pid);
    char *text = slurp(path, NULL);
    memset(m, 0, sizeof *m);
    m->start = -1;
    for (char *line = text == NULL ? NULL : strtok_r(text, "\n", &rest); line != NULL;
         line = strtok_r(NULL, "\n", &rest)) {
        sscanf(line, "start=%lld", &m->start);
        sscanf(line, "port=%d", &m->port);
        sscanf(line, "address=%63s", m->address);
        if (strncmp(line, "app_name=", 9) == 0) {
            snprintf(m->app_name, sizeof m->app_name, "%s", line + 9);
        }
    }
    int found = text != NULL;
    free(text);
    return found && m->start >= 0 && m->start == stat_field(pid, 22) ? 0 : -1;
}

static void remove_marker(void)
{
    char path[256];
    marker_path(path, sizeof path, getpid());
    unlink(path);
}

/* Writes under a temporary name and renames, so that a reader never sees half a marker. */
static int write_marker(const struct marker *m)
{
    char path[256], temp[256];
    if (mkdir(MARKER_DIR, 0777) == 0) {
        /* Shared by every user's JVMs, like the temp dir itself. */
        chmod(MARKER_DIR, 01777);
    }
    marker_path(path, sizeof path, getpid());
    snprintf(temp, sizeof temp, "%s/.%d.tmp", MARKER_DIR, getpid());
    FILE *f = fopen(temp, "w");
    if (f == NULL) {
        return -1;
    }
    fprintf(f, "start=%lld\nport=%d\naddress=%s\napp_name=%s\n", m->start, m->port, m->address, m->app_name);
    if (fclose(f) != 0 || rename(temp, path) != 0) {
        unlink(temp);
        return -1;
    }
    return 0;
}

int set_marker_port(int port)
{
    struct marker m;
    if (read_marker(getpid(), &m) != 0) {
        return -1;
    }
    m.port = port;
    return write_marker(&m);
}

#define OPTION(name) {#name, offsetof(struct options, name), sizeof ((struct options *) 0)->name}

static const struct {
    const char *name;
    size_t offset, size;
} known_options[] = {
    OPTION(app_name), OPTION(dir), OPTION(logfile), OPTION(triggers), OPTION(snapshot_name_format),
    OPTION(telemetryperiod),
};

/*
 * The other options that the plug-ins write into the agent argument (launch.AgentCommand, ide.LaunchSettings,
 * agentconfig2.AgentConfig and the choices of AgentOptionsPanel): the stand-in accepts them and does nothing
 * with them. One ending in '=' takes any value that is not empty.
 */
static const char *const ignored_options[] = {
    "sampling", "tracing", "call_counting", "async_sampling_cpu", "async_sampling_periodic",
    "_ide_project_name=", "profiler_dir=", "ide_port=", "on_exit=snapshot", "delay=",
    "cpu=off", "cpu=sampling", "cpu=tracing", "cpu=counting",
    "alloc=off", "alloc=heap_sampling", "alloc=bci", "alloc=counting",
    "exceptions=off", "exceptions=on", "jfr=off", "jfr=on", "monitors=off", "monitors=on",
    "telemetry=off", "telemetry=on", "threads=off", "threads=full", "threads=states", "time=wall", "time=cpu",
};

/* A value that the plug-ins quoted (files.HexQuoting: "YJPQUOTED" and the hex of its UTF-8 bytes), unquoted in place. */
static void unquote(char *value)
{
    size_t n = strlen(value);
    if (strncmp(value, "YJPQUOTED", 9) != 0 || n % 2 == 0 || strspn(value + 9, "0123456789abcdefABCDEF") != n - 9) {
        return;
    }
    for (size_t i = 0; 9 + 2 * i < n; i++) {
        sscanf(value + 9 + 2 * i, "%2hhx", (unsigned char *) value + i);
    }
    value[(n - 9) / 2] = 0;
}

/*
 * Reads the comma-separated startup options, each NAME=VALUE with a name of known_options and a value
 * that is not empty (a number for telemetryperiod), unquoted, or one of ignored_options, whose names go to
 * o->ignored. The first other one is copied to bad, and -1 returned.
 */
static int parse_options(const char *options, struct options *o, char *bad, size_t size)
{
    const char *p = options != NULL ? options : "";
    char value[8192], listed[64];
    memset(o, 0, sizeof *o);
    while (*p != 0) {
        int n = (int) strcspn(p, ","), known = 0;
        const char *equals = memchr(p, '=', n);
        int name_length = equals != NULL ? (int) (equals - p) : n;
        snprintf(value, sizeof value, "%.*s", equals != NULL ? n - name_length - 1 : 0, equals != NULL ? equals + 1 : "");
        unquote(value);
        for (size_t i = 0; equals != NULL && i < sizeof known_options / sizeof known_options[0]; i++) {
            const char *name = known_options[i].name;
            int number = known_options[i].offset == offsetof(struct options, telemetryperiod);
            if ((int) strlen(name) == name_length && strncmp(p, name, name_length) == 0 && value[0] != 0
                && strlen(value) < known_options[i].size && (!number || strspn(value, "0123456789") == strlen(value))) {
                snprintf((char *) o + known_options[i].offset, known_options[i].size, "%s", value);
                known = 1;
            }
        }
        snprintf(listed, sizeof listed, ",%.*s,", name_length, p);
        for (size_t i = 0; !known && i < sizeof ignored_options / sizeof ignored_options[0]; i++) {
            int length = (int) strlen(ignored_options[i]), any_value = ignored_options[i][length - 1] == '=';
            known = strncmp(p, ignored_options[i], length) == 0 && (any_value ? n > length : n == length);
            if (known && strstr(o->ignored, listed) == NULL) {
                snprintf(o->ignored + strlen(o->ignored), sizeof o->ignored - strlen(o->ignored), "%s", listed + (o->ignored[0] != 0));
            }
        }
        if (!known && n > 0) {
            snprintf(bad, size, "%.*s", n, p);
            return -1;
        }
        p += n + (p[n] == ',');
    }
    return 0;
}

/* Opens the first free loopback port of the range, and keeps it open. */
static int open_port(struct marker *m)
{
    for (int port = MIN_PORT; port <= MAX_PORT; port++) {
        struct sockaddr_in address = {0};
        address.sin_family = AF_INET;
        address.sin_port = htons(port);
        address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), one = 1;
        /* as the API server's Java socket does: a port whose last connections are in TIME_WAIT is free */
        if (fd >= 0 && setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) == 0 && bind(fd, (struct sockaddr *) &address, sizeof address) == 0 && listen(fd, 16) == 0) {
            listen_fd = fd;
            m->port = port;
            snprintf(m->address, sizeof m->address, "127.0.0.1");
            return 0;
        }
        if (fd >= 0) {
            close(fd);
        }
    }
    return -1;
}

/* What -agentpath and loadAgentPath both do. */
static jint start_agent(JavaVM *vm, const char *options, int attached)
{
    struct marker m;
    struct options o;
    char bad[256];
    if (read_marker(getpid(), &m) == 0) {
        return ALREADY_LOADED;
    }
    memset(&m, 0, sizeof m);
    m.start = stat_field(getpid(), 22);
    if (parse_options(options, &o, bad, sizeof bad) != 0) {
        fprintf(stderr, "[alvero agent] Invalid option: %s\n", bad);
        return JNI_ERR;
    }
    snprintf(m.app_name, sizeof m.app_name, "%s", o.app_name);
    if (open_port(&m) != 0) {
        fprintf(stderr, "[alvero agent] No free port in %d-%d\n", MIN_PORT, MAX_PORT);
        return JNI_ERR;
    }
    if (write_marker(&m) != 0) {
        fprintf(stderr, "[alvero agent] Cannot write the marker in %s: %s\n", MARKER_DIR, strerror(errno));
        close(listen_fd);
        listen_fd = -1;
        return JNI_ERR;
    }
    atexit(remove_marker);
    return start_runtime(vm, &o, attached, m.address, m.port);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return start_agent(vm, options, 0);
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved)
{
    return start_agent(vm, options, 1);
}

/* A growing list of pids, handed to Java as an int[]. */
struct pids {
    jint *values;
    int count;
    int capacity;
};

static void add_pid(struct pids *pids, int pid)
{
    if (pids->count == pids->capacity) {
        jint *bigger = realloc(pids->values, (pids->capacity * 2 + 16) * sizeof *bigger);
        if (bigger == NULL) {
            return;
        }
        pids->values = bigger;
        pids->capacity = pids->capacity * 2 + 16;
    }
    pids->values[pids->count++] = pid;
}

static jintArray to_java(JNIEnv *env, struct pids *pids)
{
    jintArray array = (*env)->NewIntArray(env, pids->count);
    if (array != NULL && pids->count > 0) {
        (*env)->SetIntArrayRegion(env, array, 0, pids->count, pids->values);
    }
    free(pids->values);
    return array;
}

/* The pid that a /proc or marker entry is named after; 0 for other names. */
static int pid_of(const struct dirent *entry)
{
    char *end;
    long pid = strtol(entry->d_name, &end, 10);
    return *end == 0 && pid > 0 && pid <= 0x7fffffff ? (int) pid : 0;
}

jstring java_string(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s != NULL ? s : "");
}

static void process_path(int pid, char *path, size_t size)
{
    char link[64];
    snprintf(link, sizeof link, "/proc/%d/exe", pid);
    ssize_t n = readlink(link, path, size - 1);
    path[n > 0 ? n : 0] = 0;
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getPid(JNIEnv *env, jclass cls)
{
    return getpid();
}

JNIEXPORT jboolean JNICALL Java_com_alvero_Natives_isLivePid(JNIEnv *env, jclass cls, jint pid)
{
    return is_live(pid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getProcessPathByPid(JNIEnv *env, jclass cls, jint pid)
{
    char path[4096];
    process_path(pid, path, sizeof path);
    return java_string(env, path);
}

/* Read from the ELF header of the process executable, in the names of com.alvero.files.Architecture. */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getProcessCpuArchitectureImpl(JNIEnv *env, jclass cls, jint pid)
{
    char path[64];
    unsigned char h[EI_NIDENT + 4];
    snprintf(path, sizeof path, "/proc/%d/exe", pid);
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    ssize_t n = fd < 0 ? -1 : read(fd, h, sizeof h);
    if (fd >= 0) {
        close(fd);
    }
    if (n != (ssize_t) sizeof h || memcmp(h, ELFMAG, SELFMAG) != 0) {
        return java_string(env, "unknown");
    }
    int little = h[EI_DATA] == ELFDATA2LSB;
    int machine = little ? h[EI_NIDENT + 2] | h[EI_NIDENT + 3] << 8 : h[EI_NIDENT + 2] << 8 | h[EI_NIDENT + 3];
    switch (machine) {
    case EM_X86_64: return java_string(env, "x86-64");
    case EM_386: return java_string(env, "x86-32");
    case EM_AARCH64: return java_string(env, "arm64");
    case EM_ARM: return java_string(env, "arm32");
    case EM_PPC64: return java_string(env, little ? "ppc64le" : "ppc64");
    default: return java_string(env, h[EI_CLASS] == ELFCLASS64 ? "unknown-64" : "unknown-32");
    }
}

JNIEXPORT jboolean JNICALL Java_com_alvero_Natives_is64BitMachineImpl(JNIEnv *env, jclass cls)
{
    struct utsname name;
    return uname(&name) == 0 && strstr(name.machine, "64") != NULL ? JNI_TRUE : JNI_FALSE;
}

/* The owner's user name, or the uid where it has none; null if the process cannot be seen. */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getProcessOwner(JNIEnv *env, jclass cls, jint pid)
{
    char path[64], buf[4096];
    struct stat st;
    struct passwd pw, *found = NULL;
    snprintf(path, sizeof path, "/proc/%d", pid);
    if (stat(path, &st) != 0) {
        return NULL;
    }
    if (getpwuid_r(st.st_uid, &pw, buf, sizeof buf, &found) != 0 || found == NULL) {
        snprintf(buf, sizeof buf, "%u", (unsigned) st.st_uid);
        return java_string(env, buf);
    }
    return java_string(env, found->pw_name);
}

/* The machine id of systemd/D-Bus, or the host name where the machine has none. */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getHostId(JNIEnv *env, jclass cls)
{
    char name[256] = "";
    char *id = slurp("/etc/machine-id", NULL);
    if (id != NULL) {
        id[strcspn(id, "\n")] = 0;
    }
    if (id == NULL || *id == 0) {
        gethostname(name, sizeof name - 1);
    }
    jstring result = java_string(env, id != NULL && *id != 0 ? id : name);
    free(id);
    return result;
}

/* The arguments of the process joined with spaces; empty if they cannot be read. */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getCommandLineByPid(JNIEnv *env, jclass cls, jint pid)
{
    size_t n = 0;
    char *args = process_file(pid, "cmdline", &n);
    for (size_t i = 0; args != NULL && i < n; i++) {
        if (args[i] == 0) {
            args[i] = i + 1 < n ? ' ' : 0;
        }
    }
    jstring result = java_string(env, args);
    free(args);
    return result;
}

/*
 * The main class (its simple name) or jar (its name without .jar) of a Java command line: the first
 * argument after the launcher that is no option, nor the value of one of the options below.
 */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getAppNameByCommandLine(JNIEnv *env, jclass cls, jint pid)
{
    static const char options_with_value[] =
        " -cp -classpath --class-path -p --module-path --add-modules --add-exports --add-opens --add-reads"
        " --patch-module --limit-modules --upgrade-module-path ";
    char key[64], name[256] = "";
    size_t n = 0;
    int skip = 0;
    char *args = process_file(pid, "cmdline", &n);
    if (args == NULL) {
        return java_string(env, "");
    }
    for (char *arg = args + strlen(args) + 1; arg < args + n; arg += strlen(arg) + 1) {
        if (skip || *arg == '-') {
            snprintf(key, sizeof key, " %s ", arg);
            skip = !skip && strstr(options_with_value, key) != NULL;
            continue;
        }
        char *base = strrchr(arg, '/');
        base = base != NULL ? base + 1 : arg;
        size_t length = strlen(base);
        char *dot = strrchr(base, '.');
        if (length > 4 && strcmp(base + length - 4, ".jar") == 0) {
            snprintf(name, sizeof name, "%.*s", (int) length - 4, base);
        } else {
            snprintf(name, sizeof name, "%s", dot != NULL ? dot + 1 : base);
        }
        break;
    }
    free(args);
    return java_string(env, name);
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getAppNameFromMarker(JNIEnv *env, jclass cls, jint pid)
{
    struct marker m;
    return java_string(env, read_marker(pid, &m) == 0 ? m.app_name : "");
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getPortFromMarker(JNIEnv *env, jclass cls, jint pid)
{
    struct marker m;
    return read_marker(pid, &m) == 0 ? m.port : 0;
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getIpAddressFromMarker(JNIEnv *env, jclass cls, jint pid)
{
    struct marker m;
    return java_string(env, read_marker(pid, &m) == 0 ? m.address : "");
}

/* The pids of the running processes with a marker; the markers of others are removed. */
JNIEXPORT jintArray JNICALL Java_com_alvero_Natives_getPidsFromMarker(JNIEnv *env, jclass cls)
{
    struct pids pids = {0};
    struct marker m;
    char path[256];
    DIR *dir = opendir(MARKER_DIR);
    if (dir == NULL && errno != ENOENT) {
        return NULL;
    }
    for (struct dirent *entry; dir != NULL && (entry = readdir(dir)) != NULL;) {
        int pid = pid_of(entry);
        if (pid != 0 && read_marker(pid, &m) == 0) {
            add_pid(&pids, pid);
        } else if (pid != 0) {
            marker_path(path, sizeof path, pid);
            unlink(path);
        }
    }
    if (dir != NULL) {
        closedir(dir);
    }
    return to_java(env, &pids);
}

/* Processes whose executable is a launcher named java, which the JVM listing may not see otherwise. */
JNIEXPORT jintArray JNICALL Java_com_alvero_Natives_getSpecialJavaPids(JNIEnv *env, jclass cls)
{
    struct pids pids = {0};
    char path[4096];
    DIR *dir = opendir("/proc");
    for (struct dirent *entry; dir != NULL && (entry = readdir(dir)) != NULL;) {
        int pid = pid_of(entry);
        if (pid == 0) {
            continue;
        }
        process_path(pid, path, sizeof path);
        char *base = strrchr(path, '/');
        if (base != NULL && strcmp(base, "/java") == 0) {
            add_pid(&pids, pid);
        }
    }
    if (dir != NULL) {
        closedir(dir);
    }
    return to_java(env, &pids);
}

/* User plus system CPU time of the process; -1 if it cannot be read. */
JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getOtherProcessCpuTimeNs(JNIEnv *env, jclass cls, jint pid)
{
    long long user = stat_field(pid, 14), system = stat_field(pid, 15);
    if (user < 0 || system < 0) {
        return -1;
    }
    return (jlong) ((user + system) * (1000000000.0 / sysconf(_SC_CLK_TCK)));
}

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getTimeNsForTracing(JNIEnv *env, jclass cls)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000000 + now.tv_nsec;
}

/* The first option that the agent would refuse, or an empty string. */
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_validateStartupOptions(JNIEnv *env, jclass cls, jstring options)
{
    struct options o;
    char bad[256] = "";
    const char *chars = (*env)->GetStringUTFChars(env, options, NULL);
    if (chars == NULL) {
        return NULL;
    }
    parse_options(chars, &o, bad, sizeof bad);
    (*env)->ReleaseStringUTFChars(env, options, chars);
    return java_string(env, bad);
}
