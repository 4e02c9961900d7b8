/*
 * Runs JsonCommandHandler on in-memory streams. exchange feeds it one UTF-8 request and returns
 * what it wrote. The tests check a known command's answer and the failures for an unknown or
 * missing cmd.
 */
package com.alvero.attachment.rpc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The -host-server exchange: one JSON command in, {"out": ...} back. */
class JsonCommandHandlerTest {
    static String exchange(String request) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JsonCommandHandler().process(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void getHostInfoAnswersWithTheSystemProperties() throws Exception {
        // The answer is an object under "out". Because the handler runs in this JVM, its
        // java.version matches the test's own.
        JsonObject out = JsonParser.parseString(exchange("{\"cmd\":\"getHostInfo\"}")).getAsJsonObject().getAsJsonObject("out");
        assertEquals(System.getProperty("java.version"), out.get("java.version").getAsString());
    }

    @Test
    void unknownOrMissingCommandFails() {
        // The handler throws rather than writing an error answer.
        Exception unknown = assertThrows(Exception.class, () -> exchange("{\"cmd\":\"foo\"}"));
        assertTrue(unknown.getMessage().contains("Unknown command: foo"));
        // A request with no cmd field fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> exchange("{}"));
    }
}
