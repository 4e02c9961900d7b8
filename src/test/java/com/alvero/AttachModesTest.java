/*
 * Starts a target JVM and drives the attach tool in child JVMs through AttachArgumentsTest's
 * helpers: runAttach for the PID-and-path loader mode, startAttach with scripted stdin for the
 * interactive -attach mode, and hostServer for the JSON request mode. startTarget blocks until the
 * target has printed ready, so no attach runs before the JVM is up. The tests that start a target
 * destroy it in a finally block, so a failed assertion leaves no target JVM running.
 */
package com.alvero;

import com.alvero.AttachArgumentsTest.Run;
import com.alvero.attachment.AttachResultImpl;
import com.alvero.files.FileUtils;
import com.alvero.platform2.AgentLocator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import static com.alvero.AttachArgumentsTest.finish;
import static com.alvero.AttachArgumentsTest.runAttach;
import static com.alvero.AttachArgumentsTest.startAttach;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The attach tool's three modes against a JVM started here, with the agent stand-in of the install layout. */
class AttachModesTest {
    /** The JVM to attach to: it says it is up, then sleeps. */
    public static final class Target {
        public static void main(String[] args) throws InterruptedException {
            // This line is the signal startTarget waits for before any test attaches.
            System.out.println("ready");
            // Sleeping for Long.MAX_VALUE keeps the JVM alive until the test destroys it forcibly.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /**
     * stderr is merged into stdout so readUntil sees every line the target prints.
     */
    static Process startTarget() throws IOException {
        Process target = new ProcessBuilder(FileUtils.javaExecutablePath(false),
            "-cp", System.getProperty("java.class.path"), Target.class.getName()).redirectErrorStream(true).start();
        readUntil(new InputStreamReader(target.getInputStream(), StandardCharsets.UTF_8), "ready");
        return target;
    }

    /** Reads the output up to the given text, as a user waits for a prompt, and returns it. */
    static String readUntil(Reader reader, String text) throws IOException {
        StringBuilder read = new StringBuilder();
        // The whole buffer is searched again after each char, so the text is found even when it
        // arrives split across reads.
        while (read.indexOf(text) < 0) {
            int c = reader.read();
            // -1 means the process closed its output before the text appeared, which fails the
            // test with everything read so far.
            if (c < 0) {
                fail("No \"" + text + "\" in:\n" + read);
            }
            read.append((char) c);
        }
        return read.toString();
    }

    /**
     * Writes one JSON request to the tool's stdin and closes it so the tool sees end of input,
     * then parses the entire output as one JSON object and returns its out member.
     */
    static JsonObject hostServer(String request) throws Exception {
        Process process = startAttach(Attach.hostServerOption);
        try (OutputStream in = process.getOutputStream()) {
            in.write(request.getBytes(StandardCharsets.UTF_8));
        }
        Run run = finish(process);
        assertEquals(0, run.exitCode, run.output);
        // startAttach merges stderr into stdout, so the output must hold nothing but the JSON for
        // this parse to succeed.
        return JsonParser.parseString(run.output).getAsJsonObject().getAsJsonObject("out");
    }

    @Test
    void loaderLoadsTheAgentOnceAndNoOtherFile() throws Exception {
        Process target = startTarget();
        try {
            String pid = Long.toString(target.pid());
            // Loader mode takes a PID and an agent path; exit code 0 and the loadAgentPath message
            // mean the agent went in.
            Run loaded = runAttach(pid, AgentLocator.getDefaultAgentPath());
            assertEquals(0, loaded.exitCode, loaded.output);
            assertTrue(loaded.output.contains("OK (loadAgentPath successfully finished)"), loaded.output);

            // A second load into the same JVM must exit with 40, and a path that is not the agent
            // library, here pom.xml, with 34.
            assertEquals(40, runAttach(pid, AgentLocator.getDefaultAgentPath()).exitCode);
            assertEquals(34, runAttach(pid, "pom.xml").exitCode);
        } finally {
            target.destroyForcibly();
        }
    }

    @Test
    void attachModeListsJvmsAndAttachesTheOneTyped() throws Exception {
        Process target = startTarget();
        Process attach = startAttach(Attach.attachOption);
        try {
            String pid = Long.toString(target.pid());
            Reader output = new InputStreamReader(attach.getInputStream(), StandardCharsets.UTF_8);
            // The listing comes before the prompt ending in (0 to exit); the regex, with (?s) so
            // .* crosses lines, needs a row with a pipe, optional spaces, the target's PID, then a
            // pipe and Not loaded.
            String listing = readUntil(output, "(0 to exit)");
            assertTrue(listing.matches("(?s).*\\| *" + pid + "\\| Not loaded.*"), listing);

            // Answers the prompt with the PID; the flush pushes the bytes through to the child
            // before waiting for the next prompt.
            attach.getOutputStream().write((pid + "\n").getBytes(StandardCharsets.UTF_8));
            attach.getOutputStream().flush();
            readUntil(output, "press Enter for default options");
            // An empty line takes the default options.
            attach.getOutputStream().write("\n".getBytes(StandardCharsets.UTF_8));
            attach.getOutputStream().flush();
            Run run = finish(attach);
            assertEquals(0, run.exitCode, run.output);
            // contains matches a prefix of the address, so any port whose digits start with 100,
            // such as 10001, passes.
            assertTrue(run.output.contains("The agent is loaded and is listening on 127.0.0.1:100"), run.output);
        } finally {
            // attach is destroyed here too, since an assertion may fail while it still waits for
            // input.
            attach.destroyForcibly();
            target.destroyForcibly();
        }
    }

    @Test
    void attachModeTakesAnswersPipedAtOnce() throws Exception {
        Process target = startTarget();
        Process attach = startAttach(Attach.attachOption);
        try {
            try (OutputStream in = attach.getOutputStream()) {
                // The PID and an options line are written and stdin is closed before the tool
                // prints any prompt, so this checks that answers arriving ahead of the prompts are
                // read in order.
                in.write((target.pid() + "\napp_name=Piped\n").getBytes(StandardCharsets.UTF_8));
            }
            Run run = finish(attach);
            assertEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains("The agent is loaded and is listening on 127.0.0.1:100"), run.output);
        } finally {
            // Only the target needs ending here; finish already destroyed the attach process.
            target.destroyForcibly();
        }
    }

    @Test
    void hostServerAttachesAndListsTheAgentPort() throws Exception {
        Process target = startTarget();
        try {
            JsonObject attached = hostServer(
                "{\"cmd\":\"attachToVm\",\"params\":{\"pid\":" + target.pid() + ",\"options\":\"app_name=Target\"}}");
            // Both error fields must be 0 for the attach to count as a success.
            assertEquals(0, attached.get("error32").getAsInt());
            assertEquals(0, attached.get("error64").getAsInt());
            assertEquals("127.0.0.1", attached.get("ipAddress").getAsString());
            // The port is kept so the getVmInfos listing can be checked against it.
            int port = attached.get("port").getAsInt();
            assertTrue(port >= 10001 && port <= 10010, attached.toString());

            JsonObject info = null;
            // A second host server run lists the JVMs; the loop keeps the entry whose pid is the
            // target's, and if none matches, info stays null and the test fails at the next line.
            for (JsonElement element : hostServer("{\"cmd\":\"getVmInfos\"}").getAsJsonArray("infos")) {
                if (element.getAsJsonObject().get("pid").getAsLong() == target.pid()) {
                    info = element.getAsJsonObject();
                }
            }
            assertEquals(port, info.get("agentPort").getAsInt(), String.valueOf(info));
            // The app name comes from the app_name=Target option passed in the attach request.
            assertEquals("Target", info.getAsJsonObject("app").get("name").getAsString());
        } finally {
            target.destroyForcibly();
        }
    }

    @Test
    void hostServerAnswersProcessTerminatedForADeadPid() throws Exception {
        // java -version exits on its own, so after waitFor its PID names a process that has ended,
        // which is the case under test.
        Process gone = new ProcessBuilder(FileUtils.javaExecutablePath(false), "-version").start();
        gone.waitFor();
        JsonObject result = hostServer("{\"cmd\":\"attachToVm\",\"params\":{\"pid\":" + gone.pid() + ",\"options\":\"\"}}");
        assertEquals(AttachResultImpl.ERROR_PROCESS_TERMINATED, result.get("error64").getAsInt());
    }
}
