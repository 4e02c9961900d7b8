/*
 * Before all tests, runs App once in its main mode with the agent, a trigger file, a 100 ms
 * telemetry period and a youmonitor repository under the temporary folder. The whole output and
 * the agent log are kept in static fields, which most tests only search. App's main picks a mode
 * from its first argument: "wait", "self", "listener", "probes", or otherwise the main run. The
 * main run calls built-in probes the way instrumented code would, captures JFR, tries bad triggers
 * and waits for the timer's HPROF snapshot before exiting. Other tests start their own App JVMs
 * through app() and read them with run() or readUntil(); one attaches to a running App with the
 * installation's jar.
 */
package com.alvero.runtime;

import com.alvero.ProfilerConfig;
import com.alvero.agentconfig2.AgentConfig;
import com.alvero.agentconfig2.CpuMode;
import com.alvero.agentconfig2.ProfilerSettings;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.v3.Controller;
import com.alvero.api.controller.v3.Status;
import com.alvero.files.FileUtils;
import com.alvero.ide.LaunchSettings;
import com.alvero.launch.AgentCommand;
import com.alvero.platform2.AgentLocator;
import com.alvero.probes.FailedEventPolicy;
import com.alvero.probes.MasterResourceRegistry;
import com.alvero.probes.Probes;
import com.alvero.probes.builtin.FilesLW;
import com.alvero.probes.builtin.JPA_OpenJPA;
import com.alvero.probes.youmonitor.Processes;
import com.alvero.util.Architecture;
import com.alvero.util.CpuArch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The runtime in JVMs with the agent stand-in of the install layout: one app run with -agentpath (its
 * stdout, agent log and files are what the tests read), and one attach.
 */
class AgentRuntimeIT {
    /**
     * After 300 ms the timer fires once: it prints a message using the UPTIME and THREAD_COUNT
     * macros and captures an HPROF snapshot. The exit listener prints when the JVM exits. In this
     * text \s stands for a space.
     */
    static final String TRIGGERS = "TimerListener delay=300ms maxTriggerCount=1\n"
        + "  PrintMessage message=timer\\sfired\\safter\\s${UPTIME\\sms}\\sms,\\s${THREAD_COUNT}\\sthreads\n"
        + "  CaptureHprofSnapshot\n"
        + "JvmExitListener\n"
        + "  PrintMessage message=exit\\strigger\\sat\\s${UPTIME\\sms}\n";

    /**
     * Static so that runApp can use it and every test can read the files the run left there.
     */
    @TempDir
    static Path dir;
    /**
     * Both are filled once by runApp and only read by the tests.
     */
    static String output;
    static String log;

    /** Runs with the runtime; its class path holds the tests only, the agent adds the jar. */
    public static final class App {
        /**
         * args[0] selects the mode. In the main run, args[1] is the temporary folder that holds
         * the trigger file and the snapshots.
         */
        public static void main(String[] args) throws Exception {
            // "ready" is the line readUntil waits for. The sleep limits how long a waiting target
            // lives when nobody kills it.
            if (args[0].equals("wait")) {
                System.out.println("ready");
                Thread.sleep(60000);
                return;
            }
            if (args[0].equals("self")) {
                // A self() controller reports this JVM's own pid and app name, which the tests
                // compare with the process pid and the app_name option.
                Status status = Controller.newBuilder().self().build().getStatus();
                System.out.println("self: " + status.getPid());
                System.out.println("app: " + status.getAppName());
                return;
            }
            if (args[0].equals("listener")) {
                // Prints the triggers loaded from the triggers option, then replaces them with a
                // timer an hour away. The test expects the replaced MethodListener's probe to be
                // unregistered in the log.
                Controller controller = Controller.newBuilder().self().build();
                System.out.println("triggers: " + controller.getTriggers());
                controller.setTriggers("TimerListener delay=1h\n  PrintMessage\n", false);
                return;
            }
            if (args[0].equals("probes")) {
                Controller controller = Controller.newBuilder().self().build();
                // One probe is registered by class and one by name. The nested Row is never
                // registered, so the expected output is "ON ON null".
                Probes.registerProbes(UserProbe.class);
                Probes.registerProbes(NamedProbe.class.getName());
                System.out.println("registered: " + modes(controller));
                // Turning NamedProbe OFF must give "ON OFF null".
                controller.setProbeActivityModes(Map.of(NamedProbe.class.getName(), ProbeActivityMode.OFF));
                System.out.println("set: " + modes(controller));
                // Once both are unregistered, all three modes read null.
                Probes.unregisterProbes(UserProbe.class);
                Probes.unregisterProbes(NamedProbe.class.getName());
                System.out.println("unregistered: " + modes(controller));
                // An unknown probe class throws, and its message is printed for the test to match.
                try {
                    Probes.registerProbes("no.such.Probe");
                } catch (RuntimeException e) {
                    System.out.println("unknown: " + e.getMessage());
                }
                return;
            }
            // The built-in probes, called as the instrumented methods call them.
            File file = new File(args[1], "triggers.txt");
            // The open probe gets the stream and path, and the read probe gets the byte count. The
            // trigger file fits in one 4096-byte read, so the recorded read bytes equal its size.
            try (FileInputStream in = new FileInputStream(file)) {
                FilesLW.FileStreamsTelemetry.FileInputStream_open_Probe.onReturn(in, file.getPath());
                FilesLW.FileStreamsTelemetry.FileInputStream_read_array_Probe.onReturn(in.read(new byte[4096]));
            }
            // The row from onEnter goes back to onExit with the Query object. The test expects
            // that object's query string in the row's Detail column.
            int row = JPA_OpenJPA.Query.onEnter();
            JPA_OpenJPA.Query.onExit(row, new Query(), "getResultList", null);
            // A resource opened twice and closed twice: the registry records the first of each.
            MasterResourceRegistry<Object> registry = new MasterResourceRegistry<>(App.class, "Resource", "Name");
            // The same object each time, so both rounds open and close one resource.
            Object resource = new Object();
            for (int i = 0; i < 2; i++) {
                // The value openOnEnter returns is passed straight to openOnExit.
                registry.openOnExit(registry.openOnEnter(), "resource", resource, null, FailedEventPolicy.DISCARD);
                registry.closeOnExit(registry.closeOnEnter(resource), null);
            }
            // A child JVM started as the instrumented ProcessImpl.start and waitFor call the youmonitor probes.
            ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-version");
            child.environment().put("HOME", args[1]);  // for its agent log
            // onEnter receives the builder's environment before start. The test expects the child
            // to have loaded the agent, which it can do only if the environment is set before the
            // process starts.
            Object started = Processes.ProcessImpl_start_Probe.onEnter(child.environment());
            Process process = child.start();
            Processes.ProcessImpl_start_Probe.onExit(child.command().toArray(new String[0]), started, process);
            Processes.ProcessImpl_waitFor_Probe.onReturn(process, process.waitFor());

            // The test expects the printed array to be null followed by a .jfr path under
            // snapshots named after RuntimeApp.
            System.out.println("jfr: " + Arrays.toString(Core.captureSnapshot1(3, 1, "", "", "")));

            // Keeps the current triggers so the two invalid texts below can be shown to leave them
            // unchanged.
            String triggers = Core.getTriggers();
            // A rejected text makes setTriggers return its error message, which is printed with a
            // prefix for the test.
            System.out.println("pattern: " + Core.setTriggers("MethodListener methodPattern=Foo.bar()\n  onenter: PrintMessage\n", true, false));
            System.out.println("type: " + Core.setTriggers("MethodListener methodPattern=a.B:m() instanceOf=1x\n  onenter: PrintMessage\n", true, false));
            System.out.println("kept: " + Core.getTriggers().equals(triggers));

            // Polls every 50 ms, for up to 30 s, until the timer's non-empty HPROF snapshot
            // exists, so that the timer trigger has fired before the JVM exits.
            for (long end = System.currentTimeMillis() + 30000; !has(args[1] + "/snapshots", ".hprof") && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
            // Exit triggers run from System.exit too, where the exiting thread runs code of the boot loader.
            System.exit(0);
        }

        /** The modes of the two probes and the nested class. */
        static String modes(Controller controller) throws IOException {
            // Map.get gives null for any class that has no mode, as for the unregistered Row.
            Map<? extends String, ? extends ProbeActivityMode> modes = controller.getProbeActivityModes();
            return modes.get(UserProbe.class.getName()) + " " + modes.get(NamedProbe.class.getName()) + " " + modes.get(UserProbe.Row.class.getName());
        }

        /**
         * True only if the folder holds a non-empty file with that suffix. Files.list throws if
         * the folder does not exist.
         */
        static boolean has(String directory, String suffix) throws IOException {
            try (Stream<Path> files = Files.list(Paths.get(directory))) {
                return files.anyMatch(f -> f.toString().endsWith(suffix) && f.toFile().length() > 0);
            }
        }
    }

    /**
     * Row is nested only to show that a probe's inner class gets no mode of its own.
     */
    public static final class UserProbe {
        public static final class Row {
        }
    }

    public static final class NamedProbe {
    }

    /**
     * Passed to the OpenJPA probe, which is expected to record this query string as the row's
     * detail.
     */
    public static final class Query {
        public String getQueryString() {
            return "SELECT e FROM Employee e";
        }
    }

    static ProcessBuilder app(String options, String... args) throws Exception {
        // The location of App's own classes, turned from a URI into a path.
        String classes = Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        ProcessBuilder builder = new ProcessBuilder(FileUtils.javaExecutablePath(false));
        // With null options no agent is loaded, which the attach test needs for its target.
        if (options != null) {
            builder.command().add("-agentpath:" + AgentLocator.getDefaultAgentPath() + "=" + options);
        }
        // The class path and main class come first, then the mode and its arguments.
        builder.command().addAll(Arrays.asList("-cp", classes, App.class.getName()));
        builder.command().addAll(Arrays.asList(args));
        // stderr is merged into stdout, so callers need to drain only one stream.
        return builder.redirectErrorStream(true);
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Reads the output of a process up to that line. */
    static void readUntil(BufferedReader out, String line) throws IOException {
        // readLine returns null at end of stream, and fail then ends the test instead of looping
        // forever.
        for (String read = out.readLine(); !line.equals(read); read = out.readLine()) {
            if (read == null) {
                fail("no line " + line);
            }
        }
    }

    /** Runs the app to its end, which must be a success; its output. */
    static String run(ProcessBuilder app) throws Exception {
        Process process = app.start();
        try {
            // Reads to end of stream first, so the child cannot block on a full pipe. A nonzero
            // exit reports the output as the message.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue(), output);
            return output;
        } finally {
            // Kills the process if it is still running after a timeout or a failed assertion.
            process.destroyForcibly();
        }
    }

    @BeforeAll
    static void runApp() throws Exception {
        // The trigger file must exist before the app starts, since the triggers option names it.
        Files.write(dir.resolve("triggers.txt"), TRIGGERS.getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = app("app_name=RuntimeApp,logfile=" + dir.resolve("agent.log") + ",dir=" + dir.resolve("snapshots")
            + ",triggers=" + dir.resolve("triggers.txt") + ",telemetryperiod=100", "run", dir.toString());
        // Youmonitor writes its event logs under ym, where youmonitorWritesTheEventLog reads them.
        builder.environment().put("YOUMONITOR_REPOSITORY", dir.resolve("ym").toString());
        // run requires exit code 0, so a crash here fails every test in the class.
        output = run(builder);
        log = read(dir.resolve("agent.log"));
    }

    @Test
    void runtimeStartsWithTheAgentAndStoresTelemetry() {
        assertTrue(log.contains("Core.init: OK (at start"), log);
        assertTrue(log.contains("Telemetry thread started, period 100 ms"), log);
        assertTrue(log.contains("Telemetry counter 0: Classes/Loaded classes"), log);
        assertTrue(log.contains("Telemetry record 1 stored"), log);
    }

    @Test
    void startupTriggersFire() throws Exception {
        // (?s) lets .* match across lines, and \d+ stands for the expanded macros.
        assertTrue(output.matches("(?s).*timer fired after \\d+ ms, \\d+ threads\n.*"), output);
        assertTrue(App.has(dir + "/snapshots", ".hprof"), output);
        assertTrue(output.matches("(?s).*exit trigger at \\d+\n.*"), output);
    }

    @Test
    void jfrSnapshotIsWritten() throws Exception {
        // The file name is the app name followed by a run of digits and dashes.
        assertTrue(output.matches("(?s).*jfr: \\[null, .*/snapshots/RuntimeApp-[-0-9]+\\.jfr].*"), output);
        assertTrue(App.has(dir + "/snapshots", ".jfr"), output);
    }

    @Test
    void youmonitorWritesTheEventLog() throws Exception {
        StringBuilder events = new StringBuilder();
        // Joins every file under ym/logs, so the check does not depend on how the events are split
        // between files.
        try (Stream<Path> logs = Files.list(dir.resolve("ym/logs"))) {
            for (Path file : (Iterable<Path>) logs::iterator) {
                events.append(read(file));
            }
        }
        // Each event is searched for with its JSON quotes, so matches are whole values.
        for (String event : new String[] {"\"run\"", "\"jvmExit\"", "\"processStart\"", "\"processExit\"",
            // The child JVM's own: it loaded the agent from the JAVA_TOOL_OPTIONS that the probe gave it.
            "\"-version\"],\"user\""}) {
            assertTrue(events.indexOf(event) >= 0, event + " in " + events);
        }
    }

    @Test
    void builtInProbesRecordIntoTablesAndCounters() {
        // The app read the whole trigger file in one call, so the recorded bytes equal the file's
        // length.
        long size = dir.resolve("triggers.txt").toFile().length();
        assertTrue(log.contains("Files/java.io.FileInputStream/Read bytes = " + size + " bytes"), log);
        assertTrue(log.contains("Files/java.io.FileInputStream = 1, "), log);
        // The Detail value comes from Query.getQueryString.
        assertTrue(log.matches("(?s).*Event table 1, JPA/OpenJPA \\(com.alvero.probes.builtin.JPA_OpenJPA\\): 1 rows\n"
            + "[^\n]*row 1: uptime_ns=\\d+, uptime_ns.end=\\d+, Method=getResultList, Detail=SELECT e FROM Employee e\n.*"), log);
        // The rows of the second open and close are deleted.
        assertTrue(log.matches("(?s).*Resource \\(\\S+\\): 1 rows\n.*Open \\(\\S+\\): 1 rows\n.*Close \\(\\S+\\): 1 rows\n.*"), log);
    }

    @Test
    void setTriggersReportsBadMethodListenersAndKeepsTheTriggers() {
        // Each bad MethodListener gets its own message: a missing ':' in the pattern, or an
        // invalid class name in instanceOf.
        assertTrue(output.contains("pattern: Invalid method pattern 'Foo.bar()': ':' expected after the class name"), output);
        assertTrue(output.contains("type: Invalid class or interface name '1x'"), output);
        assertTrue(output.contains("kept: true"), output);
    }

    @Test
    void methodListenerTriggerRegistersItsProbeAtStart() throws Exception {
        // Unlike the main run, this trigger file declares a method listener, whose probe must be
        // registered when the agent starts.
        Path triggers = Files.write(dir.resolve("listener.txt"), "MethodListener methodPattern=ML:work(int)\n  onenter: PrintMessage\n".getBytes(StandardCharsets.UTF_8));
        String output = run(app("logfile=" + dir.resolve("listener.log") + ",triggers=" + triggers, "listener"));
        String log = read(dir.resolve("listener.log"));
        assertTrue(log.contains("Core.init: OK") && output.contains("triggers: MethodListener methodPattern=ML:work(int)"), output + log);
        String probe = "com.alvero.probes.triggers.MethodListenerProbe_0";
        // The trigger that replaces it unregisters its probe.
        assertTrue(log.contains("Probe " + probe + " registered") && log.contains("Probe " + probe + " unregistered"), log);
    }

    @Test
    void probesAreRegisteredAndUnregistered() throws Exception {
        // Runs App in "probes" mode, which prints the modes after each step.
        String output = run(app("logfile=" + dir.resolve("probes.log"), "probes"));
        // The three lines follow the steps in order: both registered, NamedProbe OFF, both
        // unregistered.
        assertTrue(output.contains("registered: ON ON null\nset: ON OFF null\nunregistered: null null null\n"), output);
        assertTrue(output.contains("unknown: Cannot load the probe class no.such.Probe"), output);
    }

    @Test
    void optionsThatThePluginsBuildStartTheAgent() throws Exception {
        // The IDE-integration files (under the tests' ALVERO_HOME) name this build's agent.
        String agent = AgentLocator.getDefaultAgentPath(), profilerDir = System.getProperty(AgentLocator.INSTALLATION_DIR_PROPERTY);
        // The settings folder must exist before the configs are saved into it.
        ProfilerConfig.settingsDir.mkdirs();
        // Two config classes from different packages are each saved with this build's agent keyed
        // by the current architecture.
        new com.alvero.config.AgentConfig(Map.of(CpuArch.current(), agent), "idea", "2025.9.191", profilerDir, null).save();
        new com.alvero.agentconfig.AgentConfig(Map.of(Architecture.current(), agent), "eclipse", "2026.3.176", profilerDir, null).save();
        // Options are built in two ways, from LaunchSettings through AgentCommand and from
        // ProfilerSettings through AgentConfig. Each is mapped to the app name the agent must
        // report.
        LaunchSettings idea = new LaunchSettings();
        idea.addDefaultDelay();
        ProfilerSettings eclipse = new ProfilerSettings();
        eclipse.cpu = CpuMode.TRACING;
        Map<String, String> appNames = Map.of(new AgentCommand(idea, "shop", "Checkout", 1).buildOptions(), "Checkout",
            new AgentConfig(eclipse, "demo", "Demo App", 1).buildOptions(), "Demo App");
        for (Map.Entry<String, String> options : appNames.entrySet()) {
            Path log = dir.resolve(options.getValue() + ".log");
            // The log file is appended to each option string so each run writes its own log.
            Process self = app(options.getKey() + ",logfile=" + log, "self").start();
            try {
                String output = new String(self.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(self.waitFor(60, TimeUnit.SECONDS));
                assertTrue(output.contains("self: " + self.pid() + "\napp: " + options.getValue() + "\n"), options + "\n" + output);
                String text = read(log);
                // The agent must ignore _ide_project_name yet still start.
                assertTrue(text.contains("Option _ide_project_name ignored") && text.contains("Core.init: OK"), text);
            } finally {
                self.destroyForcibly();
            }
        }
        // An unknown option must be reported on the output.
        Process refused = app("sampling,colour=red", "self").start();
        assertTrue(new String(refused.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Invalid option: colour=red"));
    }

    @Test
    void attachStartsTheRuntime() throws Exception {
        Path triggers = Files.write(dir.resolve("start.txt"), "JvmStartListener\n  PrintMessage message=runtime\\sup\n".getBytes(StandardCharsets.UTF_8));
        // Started without an agent, so the runtime can only come from the attach.
        Process target = app(null, "wait").start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(target.getInputStream(), StandardCharsets.UTF_8));
            readUntil(out, "ready");
            // Runs the installation's jar with the target pid, the agent path and the options to
            // pass in.
            Process attach = new ProcessBuilder(FileUtils.javaExecutablePath(false), "-jar",
                System.getProperty(AgentLocator.INSTALLATION_DIR_PROPERTY) + "/lib/alvero.jar", Long.toString(target.pid()),
                AgentLocator.getDefaultAgentPath(), "logfile=" + dir.resolve("attach.log") + ",triggers=" + triggers)
                .redirectErrorStream(true).start();
            try {
                // A nonzero exit reports the attach tool's output as the message.
                assertTrue(attach.waitFor(60, TimeUnit.SECONDS));
                assertEquals(0, attach.exitValue(), new String(attach.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                attach.destroyForcibly();
            }
            // Reads on from the target's output: the start trigger's message shows that the
            // runtime came up after the attach.
            readUntil(out, "runtime up");
            assertTrue(read(dir.resolve("attach.log")).contains("Core.init: OK (attached"));
        } finally {
            target.destroyForcibly();
        }
    }
}
