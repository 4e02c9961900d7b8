package com.alvero.controller.http;

import com.alvero.api.controller.ControllerException;
import com.alvero.runtime.AgentApiServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The transport's rules: where the reverse proxy path goes, and which replies are read. */
class HttpTransportTest {
    private static HttpTransport transport(String reverseProxyPath, int port) {
        return HttpTransport.newBuilder().host("127.0.0.1").port(port).apiVersion("v3")
            .reverseProxyPath(reverseProxyPath).trustAllSslCertificates(true).build();
    }

    @Test
    void reverseProxyPathGoesBeforeTheApiPath() {
        // The four inputs null, "/", "proxy" and "/proxy/" show the rules. Surrounding slashes are
        // trimmed, nothing left means no prefix, and anything else goes before /yjp/api/v3 with
        // one leading slash.
        assertEquals("/yjp/api/v3", transport(null, 1).getHttpApiPath());
        assertEquals("/yjp/api/v3", transport("/", 1).getHttpApiPath());
        assertEquals("/proxy/yjp/api/v3", transport("proxy", 1).getHttpApiPath());
        assertEquals("/proxy/yjp/api/v3", transport("/proxy/", 1).getHttpApiPath());
    }

    @Test
    void onlyStatus200IsAcceptedAndOnlyAJsonBodyIsRead() throws Exception {
        // Answers {"pid":1}; the command names the status and the content type.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AgentApiServer.newSslContext()));
        server.createContext("/", exchange -> {
            // The command is the last path segment; for example, /yjp/api/v3/binary gives binary.
            String command = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            byte[] body = "{\"pid\":1}".getBytes(StandardCharsets.UTF_8);
            // Only the binary command gets a non-JSON content type, though its body is the same
            // JSON text.
            exchange.getResponseHeaders().set("Content-Type", command.equals("binary") ? "application/octet-stream" : "application/json");
            // Only the created command gets 201; every other command gets 200.
            exchange.sendResponseHeaders(command.equals("created") ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // An empty reverse proxy path gives the plain /yjp/api/v3 prefix.
            HttpTransport transport = transport("", server.getAddress().getPort());
            assertEquals("{\"pid\":1}", transport.doRequest("json", null).toString());
            // When the content type is not JSON, the body is ignored and the result is an empty
            // object.
            assertEquals("{}", transport.doRequest("binary", null).toString());
            // 201 is refused too, because only exactly 200 is accepted.
            ControllerException e = assertThrows(ControllerException.class, () -> transport.doRequest("created", null));
            assertEquals("status=201; uri=https://127.0.0.1:" + server.getAddress().getPort()
                + "/yjp/api/v3/created; response={\"pid\":1}", e.getMessage());
        } finally {
            // Placed in finally so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
