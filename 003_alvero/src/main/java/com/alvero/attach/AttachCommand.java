/*
 * Runs the console flow that attaches the profiler agent to a running JVM, either to a given PID
 * or to one the user picks from a printed list of local JVMs. Interactive mode chains listJvms,
 * which prints the table and returns every enumerated process, into promptForProcess, which reads
 * a PID and startup options. Both modes end in JvmAttacher.attach. Unless a boolean flag skips it,
 * the flow then polls for the agent's listening address. Any failure prints a message and exits
 * the VM with status 1, while declining at the prompt simply returns.
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.files.AgentAttachResult;
import com.alvero.files.ConsoleInput;
import com.alvero.files.FlagReader;
import com.alvero.files.StringUtils;
import com.alvero.attachment.AttachResultImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class AttachCommand {

    /**
     * PID of this process, read once at class load; promptForProcess rejects it as input and
     * listJvms leaves it out of the table.
     */
    private static final int currentPid = Natives.getPid();

    /**
     * A non-null pid skips the prompt entirely and uses options as given; with a null pid the
     * options argument is ignored and the options come from the console instead.
     */
    public static void attach(@Nullable String pid, @Nullable String options) {
        // Enumeration is needed only for the interactive path, so a missing enumerator
        // implementation is fatal only when no PID was supplied.
        if (pid == null && !JvmEnumerator.isImplAvailable()) {
            System.out.println("Cannot start: attach.jar is not in the classpath");
            System.exit(1);
            return;
        }

        int parsedPid;
        String startupOptions;

        if (pid != null) {
            // A supplied PID only has to parse as an integer; it does not get the range and self
            // checks that promptForProcess applies.
            Integer parsedInt = StringUtils.parseIntOrNull(pid);
            if (parsedInt == null) {
                System.out.println("PID should be a number");
                System.exit(1);
                return;
            }

            parsedPid = parsedInt;
            startupOptions = options;
        } else {
            List<ProcessInfo> processes = listJvms();
            AttachTarget target = promptForProcess(processes);
            // A null target means the user entered 0, so the method returns normally instead of
            // exiting with an error status.
            if (target == null) {
                return;
            }
            parsedPid = target.pid;
            startupOptions = target.startupOptions;
        }

        // Null and empty options are reported the same way, as default options.
        System.out.println(
            "Attaching to process " + parsedPid + (StringUtils.isNullOrEmpty(startupOptions)
                ? " using default options"
                : " using options " + StringUtils.quote(startupOptions))
        );

        AttachResultImpl attachResult = JvmAttacher.attach(parsedPid, startupOptions, null, null, false);
        if (attachResult.hasError()) {
            // Both streams are flushed first so that output already buffered on either appears
            // before the error text.
            System.out.flush();
            System.err.flush();
            System.out.println(
                "\n" + attachResult.getErrorMessage() +
                    "\n\nSolution: start JVM with the profiler agent instead of attaching it to a running JVM:\n" +
                    "https://profiler-docs.example/docs/java-profiler/2024.9/help/running_with_profiler.jsp"
            );
            System.exit(1);
            return;
        }

        // When this flag is true, the method reports success as soon as attach returns and does
        // not wait for the agent to come up.
        if (FlagReader.getBooleanProperty("yjp.attach.wizard.skip.process.check", false)) {
            System.out.println("The profiler agent has attached.");
            return;
        }

        System.out.println("The profiler agent has attached. Waiting while it initializes...");

        int timeoutSeconds = 10;
        // A null result means the agent was not found within timeoutSeconds; the message below
        // states 10 seconds literally, so it must change together with this value.
        AgentAttachResult result = JvmAttacher.findAttacherProcess(timeoutSeconds, parsedPid);
        if (result == null) {
            System.out.println(
                "\nSorry, the profiler agent has not been detected after waiting for 10 seconds.\n" +
                    "Please check whether the process " + parsedPid + " is still running.\n" +
                    "Also check log file <process " + parsedPid + "'s user's home>" + File.separatorChar + ".yjp" +
                    File.separatorChar + "log" + File.separatorChar + parsedPid + ".log for errors."
            );
            System.exit(1);
            return;
        }

        System.out.println("The agent is loaded and is listening on " + result.getIpAddress() + ":" + result.getPort());
        System.out.println("Now you can connect to it from the profiler UI.");
    }

    @Nullable
    private static AttachTarget promptForProcess(List<ProcessInfo> processes) {
        ProcessInfo p;
        int enteredPid;
        System.out.println("Enter PID of the application you want to attach (0 to exit) and press Enter:");

        while (true) {
            enteredPid = ConsoleInput.readInt();

            if (enteredPid == 0) {
                System.out.println("Exited");
                return null;

            } else if (enteredPid < 1) {
                System.out.println("PID number is incorrect. Please re-enter.");
                continue;
            } else if (enteredPid == currentPid) {
                System.out.println("Cannot profile the profiler UI instance itself.");
                continue;
            }

            // The PID does not have to appear in the enumerated list; when no entry matches, p
            // stays null and the PID is accepted.
            p = null;
            for (ProcessInfo s : processes) {
                if (s.getPid() == enteredPid) {
                    p = s;
                    break;
                }
            }

            // Only a listed process that already has an agent is refused; its port is shown and a
            // new PID is requested.
            if (p != null && p.isAgentAvailable()) {
                System.out.println("Agent already loaded, agent port is " + p.getAgentPort());
                continue;
            }

            break;
        }

        // The label lets choice 1 in the inner menu restart this loop and ask for the options
        // again.
        options:
        while (true) {
            System.out.println(
                "Please specify comma-separated list of startup options, or press Enter for default options" +
                    " (recommended):"
            );
            String startupOptions = ConsoleInput.readLine();
            String invalidStartupOption = Natives.validateStartupOptions(startupOptions);

            // A non-empty result from the validator is the offending option, and it is shown to
            // the user before the menu.
            if (!invalidStartupOption.isEmpty()) {
                System.out.println("\n\n******* WARNING! *******\n\n");
                System.out.println("Invalid option: " + invalidStartupOption);
                System.out.println();
                System.out.println("1) Re-enter the options (recommended)");
                System.out.println("2) Ignore and continue (profiled application may not start)");
                // Menu choices work as follows: 0 exits with null, 1 re-reads the options, 2
                // accepts them unchanged, and any other number re-prompts.
                while (true) {
                    int t = ConsoleInput.readInt();
                    if (t == 0) {
                        System.out.println("Exited");
                        return null;
                    } else if (t == 1) {
                        continue options;
                    } else if (t == 2) {
                        // This break leaves only the menu loop, so control falls through to return
                        // the target with the options that failed validation.
                        break;
                    } else {
                        System.out.println("Entered number is incorrect. Please re-enter.");
                    }
                }
            }

            return new AttachTarget(enteredPid, startupOptions);
        }
    }

    /**
     * Warnings filled in by the enumerator are printed before the table. The returned list is the
     * full enumeration, including this process's own entry.
     */
    private static List<ProcessInfo> listJvms() {
        System.out.println(
            "Enumerating running JVMs with " + new File(FlagReader.javaHome.value()).getAbsolutePath()
        );

        JvmEnumerator jvmEnumerator = new JvmEnumerator();

        ArrayList<String> warnings = new ArrayList<String>();
        List<ProcessInfo> ret = jvmEnumerator.enumerateProcesses(warnings);

        for (String warning : warnings) {
            System.out.println("*** Warning ***\n" + warning);
        }

        if (ret.isEmpty()) {
            System.out.println("No running JVMs found.\n");
        } else {
            System.out.println("Running JVMs:");
            System.out.println();

            // The name column is left-aligned and padded to 32 characters, and the PID is
            // right-aligned in 6.
            System.out.format("%-32s |%6s| %-32s\n", "Name", "PID", "Profiler Agent");
            System.out.println(
                StringUtils.repeatChar('-', 32) + " |" + StringUtils.repeatChar('-', 6) + "|" + StringUtils.repeatChar(
                    '-',
                    32
                )
            );

            for (ProcessInfo p : ret) {
                // This process is only hidden from the printed table and stays in the returned
                // list, which is why promptForProcess checks currentPid separately.
                if (currentPid == p.pid) {
                    continue;
                }

                System.out.format(
                    "%-32s |%6d| %-36s\n",
                    p.getAppName(),
                    p.pid,
                    p.isAgentAvailable() ? "Loaded, agent port is " + p.getAgentPort() : "Not loaded"
                );
            }

            System.out.println();
        }

        return ret;
    }

    /**
     * Holds the PID and the raw options string that promptForProcess has accepted.
     */
    private static final class AttachTarget {
        public final int pid;

        @Nullable
        public final String startupOptions;

        public AttachTarget(int pid, @Nullable String startupOptions) {
            this.pid = pid;
            this.startupOptions = startupOptions;
        }
    }
}
