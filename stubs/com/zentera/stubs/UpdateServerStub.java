/*
 * Stand-in for the vendor's update server (not the real one): answers a POST on /prod/checkUpdate
 * from the posted JSON's "version", compared number by number with the latest version it was started with.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=com.zentera.stubs.UpdateServerStub -Dexec.args="8089 10.6.0"
 */
package com.zentera.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateServerStub {
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latest = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/prod/checkUpdate", exchange -> answer(exchange, port, latest));
        server.start();
        System.out.println("Update server stand-in on http://localhost:" + port + "/prod/checkUpdate, latest " + latest);
    }

    private static void answer(HttpExchange exchange, int port, String latest) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            JsonNode version = JSON.readTree(exchange.getRequestBody()).get("version");
            if (version == null) {
                throw new IllegalArgumentException("no version");
            }
            Map<String, String> answer = new LinkedHashMap<String, String>();
            if (compare(version.asText(), latest) < 0) {
                answer.put("status", "prompt");
                answer.put("message", "Version " + latest + " is available, you have " + version.asText());
                answer.put("link", "http://localhost:" + port + "/download/" + latest);
            } else {
                answer.put("status", "continue");
                answer.put("message", "Version " + version.asText() + " is up to date");
            }
            reply = JSON.writeValueAsBytes(answer);
        } catch (RuntimeException | IOException e) {
            code = 400;
            reply = ("Bad request: " + e.getMessage()).getBytes();
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static int compare(String version, String latest) {
        String[] a = version.split("\\.");
        String[] b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
