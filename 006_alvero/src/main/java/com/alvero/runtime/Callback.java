/*
 * Routes method init, entry, line and exit events to AgentNatives. The public yjp methods have
 * empty bodies that return 0 or null, and private variants with the same parameters hold the
 * working bodies. methodEntry_A and methodExit_A consult adaptive exclusion, while init_AC and
 * methodEntry_CC pass the acPtrBase value rather than the method index. In the exit and line
 * variants, a zero-length ap array suppresses the call. methodLine reports through the native only
 * when ap is null, and otherwise stores the line in ap[0].
 */
package com.alvero.runtime;

public final class Callback {

    @JniCall
    static void initialize() {
    }

    public static int yjpInit(Object mapping, int yjpNodesIndex, int methodIndex, short phase, long acPtrBase) {
        return 0;
    }

    private static int init_A(Object mapping, int yjpNodesIndex, int methodIndex, short phase, long acPtrBase) {
        return AgentNatives.yjpInit0(mapping, yjpNodesIndex, methodIndex, phase);
    }

    private static int init_AC(Object mapping, int yjpNodesIndex, int methodIndex, short phase, long acPtrBase) {
        AgentNatives.yjpInitAc(mapping, acPtrBase);
        return 0;
    }

    public static int[] yjpMethodEntry(int methodIndex, long acPtrBaseWrapper) {
        return null;
    }

    private static int[] methodEntry_NA(int methodIndex, long acPtrBaseWrapper) {
        return AgentNatives.yjpMethodEntry0(methodIndex);
    }

    private static int[] methodEntry_A(int methodIndex, long acPtrBaseWrapper) {
        // An excluded method gets the shared empty array and skips the native entry call. For
        // example, index 70 checks bit 6 of word 2.
        final int[] adaptiveTracingMethodStatus = AdaptiveTracing.isExcluded(methodIndex)
                ? AdaptiveTracing.ADAPTIVE_TRACING_SHOULD_SKIP_EXIT_CALLBACK
                : null;
        return (adaptiveTracingMethodStatus != null) ? adaptiveTracingMethodStatus : AgentNatives.yjpMethodEntry0(methodIndex);
    }

    private static int[] methodEntry_CC(int methodIndex, long acPtrBaseWrapper) {
        return AgentNatives.yjpMethodEntryCc(acPtrBaseWrapper);
    }

    public static void yjpMethodExit(int methodIndex, int[] ap) {
    }

    private static void methodExit_NA(int methodIndex, int[] ap) {
        AgentNatives.yjpMethodExit0(methodIndex);
    }

    private static void methodExit_A(int methodIndex, int[] ap) {
        if (ap != null && ap.length == 0) {
            return;
        }
        AgentNatives.yjpMethodExit0(methodIndex);
    }

    public static void yjpMethodLine(int lineNumber, int[] ap) {
    }

    private static void methodLine(int lineNumber, int[] ap) {
        if (ap == null) {
            AgentNatives.yjpMethodLine0(lineNumber);
        } else if (ap.length != 0) {
            ap[0] = lineNumber;
        }
    }

}
