/*
 * Command-line tool that attaches to a running JVM by process id and loads a native agent into it.
 * It reports the outcome only through log lines and the process exit code. main checks the
 * arguments, then loadAgent attaches, loads, detaches and ends every path with System.exit. A
 * watchdog thread limits how long the load may take. Every exit except the native-library failure
 * goes through exitWithCode, which logs the code before exiting.
 */
package com.alvero;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.alvero.files.FlagReader;
import com.alvero.files.Logger;
import com.alvero.files.StringUtils;
import com.alvero.logging.LogFormatter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

final class AgentLoader {
    public static void main(String[] args) {
        // Exactly two or three arguments are accepted. A wrong count exits with 33, and so does a
        // non-numeric PID, such as "abc", for which parseIntOrNull yields null.
        if (args.length != 2 && args.length != 3) {
            logMessage("Use: PID path_to_agent [startup_options]");
            exitWithCode(33);
            return;
        }

        String pidString = args[0];
        Integer pid = StringUtils.parseIntOrNull(pidString);
        if (pid == null) {
            logMessage("PID is not a number: " + pidString);
            exitWithCode(33);
            return;
        }
        logMessage("PID: " + pidString);

        // The target JVM resolves a relative path against its own working directory, not this one.
        String agentPath = new File(args[1]).getAbsolutePath();
        logMessage("path_to_agent: " + agentPath);
        // A missing third argument becomes an empty options string, never null.
        String startupOptions = (args.length == 3 ? args[2] : "");
        logMessage("startupOptions: " + startupOptions);

        loadAgent(pid, agentPath, startupOptions);
    }

    private static void loadAgent(int pid, String agentPath, String startupOptions) {
        VirtualMachine vm;
        try {
            vm = VirtualMachine.attach(Integer.toString(pid));
            logMessage("VirtualMachine: " + vm);

            try {
                logMessage("Waiting the agent to load...");
                // Watchdog: if loadAgentPath is still blocked after 30 seconds, this thread ends
                // the whole process with code 35. It is a daemon and the success path exits with 0
                // right after the load, so a prompt load never waits for it. An interrupt only
                // ends the sleep early and still leads to exit 35.
                Thread checker = new Thread(() -> {
                    int timeout = 30;
                    try {
                        Thread.sleep(timeout * 1000L);
                    } catch (InterruptedException ignored) {}
                    logMessage("Timeout: VirtualMachine.loadAgentPath() has not finished in " + timeout + " seconds...");
                    exitWithCode(35);
                }, "Agent status checker");
                checker.setDaemon(true);
                checker.start();

                vm.loadAgentPath(agentPath, startupOptions);
                logMessage("OK (loadAgentPath successfully finished)");
            } finally {
                // Detach runs whether or not the load succeeded; an exception thrown here falls to
                // the Throwable handler and exits with 34.
                vm.detach();
            }

        } catch (UnsatisfiedLinkError ex) {
            logMessage("Attach native library failed to load: " + LogFormatter.stacktrace(ex));
            // Calls System.exit directly, so no "exit: 31" line is logged.
            System.exit(31);

        } catch (AgentInitializationException ex) {
            int returnValue = ex.returnValue();
            logMessage("Cannot attach profiler agent to JVM: AgentInitializationException, return value=" + returnValue);
            logMessage(LogFormatter.stacktrace(ex));
            // Return value 101 maps to exit code 40; any other agent initialization failure maps
            // to 34.
            if (returnValue == 101) {
                exitWithCode(40);
            } else {
                exitWithCode(34);
            }
        } catch (Throwable ex) {
            logMessage(LogFormatter.stacktrace(ex));
            exitWithCode(34);
        }
        exitWithCode(0);
    }

    private static void logMessage(@NotNull String s) {
        logger.log(s);
    }

    private static final Logger logger = new Logger("Attach", FlagReader.getBooleanProperty("yjp.attach.use.SimpleLogger", false));

    private static void exitWithCode(int code) {
        logMessage("exit: " + code);
        System.exit(code);
    }
}
