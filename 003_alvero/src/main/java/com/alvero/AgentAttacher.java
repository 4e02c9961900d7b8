/*
 * Attaches to a running JVM by process id and loads a native agent library into it, logging each
 * step and ending the process with an exit code that describes the outcome. main validates the
 * arguments and passes the numeric PID, agent path and options to attachAndLoadAgent, which
 * attaches, arms a 30-second watchdog thread, loads the agent and detaches in a finally block.
 */
package com.alvero;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.alvero.annotations.NotNull;
import com.alvero.support.Logger;
import com.alvero.support.StringUtil;
import com.alvero.support.SystemProperties;
import com.alvero.support.util.ExceptionUtil;

final class AgentAttacher {
    public static void main(String[] args) {
        // Anything other than two or three arguments prints the usage line and exits with 33, the
        // same code used for a non-numeric PID.
        if (!(args.length == 2 || args.length == 3)) {
            logMessage("Use: PID path_to_agent [startup_options]");
            logAndExit(33);
            return;
        }

        final String pid = args[0];
        // A null result marks a PID that is not a number, such as "abc", and leads to exit 33
        // below.
        final Integer pidInt = StringUtil.parseIntOrNull(pid);

        if (pidInt == null) {
            logMessage("PID is not a number: " + pid);
            logAndExit(33);
            return;
        }

        logMessage("PID: " + pid);

        final String pathToAgent = args[1];
        logMessage("path_to_agent: " + pathToAgent);

        // Without a third argument the agent receives an empty options string.
        final String startupOptions = args.length == 3 ? args[2] : "";
        logMessage("startupOptions: " + startupOptions);

        attachAndLoadAgent(pidInt, pathToAgent, startupOptions);
    }

    private static void attachAndLoadAgent(int pid, String pathToAgent, String startupOptions)
    {
        try {
            VirtualMachine vm = VirtualMachine.attach(Integer.toString(pid));
            logMessage("VirtualMachine: " + vm);
            try {
                logMessage("Waiting the agent to load...");

                // Watchdog: if loadAgentPath is still blocked after 30 seconds, this thread exits
                // with 35. As a daemon it does not keep the JVM alive, and an interrupt only ends
                // the wait early before the same exit.
                Thread checker = new Thread(() -> {
                    final int TIMEOUT_SECONDS = 30;
                    try {
                        Thread.sleep(TIMEOUT_SECONDS * 1000L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    logMessage("Timeout: VirtualMachine.loadAgentPath() has not finished in " + TIMEOUT_SECONDS + " seconds...");
                    logAndExit(35);
                }, "Agent status checker");
                checker.setDaemon(true);
                checker.start();

                vm.loadAgentPath(pathToAgent, startupOptions);

                logMessage("OK (loadAgentPath successfully finished)");
            } finally {
                // Detach runs even when loadAgentPath throws, so the handlers below run after the
                // VM is detached.
                vm.detach();
            }
        }
        catch (UnsatisfiedLinkError e) {
            logMessage("Attach native library failed to load: " + ExceptionUtil.toText(e));
            System.exit(31);
        }
        catch (AgentInitializationException e) {
            // The agent's own return value chooses the code: 101 maps to exit 40, and any other
            // value maps to 34.
            final int r = e.returnValue();
            logMessage("Cannot attach profiler agent to JVM: AgentInitializationException, return value=" + r);
            logMessage(ExceptionUtil.toText(e));
            if (r == 101) {
                logAndExit(40);
            } else {
                logAndExit(34);
            }
        }
        catch (Throwable t) {
            logMessage(ExceptionUtil.toText(t));
            logAndExit(34);
        }
        // Reached only on success, because every catch branch has already exited.
        logAndExit(0);
    }

    /**
     * Tag "Attach"; the flag comes from the yjp.attach.use.SimpleLogger system property and is
     * false when unset.
     */
    private static final @NotNull Logger logger = new Logger(
            "Attach",
            SystemProperties.getBoolean("yjp.attach.use.SimpleLogger", false)
    );

    private static void logMessage(@NotNull String text) {
        logger.log(text);
    }

    private static void logAndExit(int exitCode) {
        logMessage("exit: " + exitCode);
        System.exit(exitCode);
    }
}
