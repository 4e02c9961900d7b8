/*
 * What the two halves of the agent stand-in share: yjpagent.c (loading, options, port and marker, the
 * attach tool's natives) and runtime.c (the profiler's Java runtime and its natives).
 */
#ifndef AGENT_H
#define AGENT_H

#include <jni.h>
#include <stddef.h>

/* The startup options (README, "The agent stand-in"); a field is empty when its option is not given. */
struct options {
    char app_name[256];
    char dir[4096];
    char logfile[4096];
    char triggers[4096];
    char snapshot_name_format[256];
    char telemetryperiod[16];
    /* The names of the options given that the stand-in accepts but does not implement, as ",NAME,NAME,". */
    char ignored[512];
};

/* The agent's ports: it holds the first free one, where its API server then listens. */
#define MIN_PORT 10001
#define MAX_PORT 10010

/* The loopback port held for the agent's API server, or -1. */
extern int listen_fd;

/* Rewrites the port in the marker of this process; 0 if it is done. */
int set_marker_port(int port);

char *slurp(const char *path, size_t *length);

/* A Java string of s, the empty one for NULL. */
jstring java_string(JNIEnv *env, const char *s);
long long stat_field(int pid, int n);

/* Sets up the runtime: at VMInit for a start with -agentpath, at once when attached. */
jint start_runtime(JavaVM *vm, const struct options *options, int attached, const char *address, int port);

/* The attach tool's natives that the runtime's natives answer the same way. */
JNIEXPORT jint JNICALL Java_com_alvero_Natives_getPid(JNIEnv *env, jclass cls);
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getHostId(JNIEnv *env, jclass cls);
JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getTimeNsForTracing(JNIEnv *env, jclass cls);
JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getAppNameByCommandLine(JNIEnv *env, jclass cls, jint pid);

#endif
