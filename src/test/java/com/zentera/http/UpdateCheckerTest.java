/*
 * Tests UpdateChecker against an embedded JDK HttpServer on a free port, whose URL is published in
 * the update.url system property before each test. The handler records the posted bytes and
 * Content-Type, waits on a latch, then answers with whatever reply holds. A test therefore sets
 * reply before starting a checker, and it can hold the answer back. Statuses are compared as
 * UpdateResponseCode ordinals: the four status words match in any case, and a missing or unknown
 * status, or no reply at all, gives ERROR.
 */
package com.zentera.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zentera.http.UpdateChecker.UpdateResponseCode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateCheckerTest {

    private HttpServer server;
    /**
     * The handler thread and the test thread share these fields, so they are volatile to make each
     * write visible to the other thread.
     */
    private volatile String reply;
    private volatile byte[] received;
    private volatile String contentType;
    /**
     * A count of zero lets await() return at once. A test that must observe the unanswered state
     * swaps in a count of one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/prod/checkUpdate", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers.
                Thread.currentThread().interrupt();
            }
            byte[] body = reply.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/prod/checkUpdate");
    }

    @After
    public void stopServer() {
        // Releases a held handler first, so no request is left waiting when the server stops.
        hold.countDown();
        server.stop(0);
        // Cleared so the stopped server's URL does not leak into later tests.
        System.clearProperty("update.url");
    }

    private int check(String replyBody) throws Exception {
        reply = replyBody;
        UpdateChecker checker = new UpdateChecker();
        checker.start();
        return checker.getResponseStatus(5000);
    }

    @Test
    public void eachStatusWordMapsToItsCodeInAnyCase() throws Exception {
        assertEquals(UpdateResponseCode.CONTINUE.ordinal(), check("{\"status\":\"Continue\"}"));
        assertEquals(UpdateResponseCode.STOP.ordinal(), check("{\"status\":\"stop\"}"));
        assertEquals(UpdateResponseCode.PROMPT.ordinal(), check("{\"status\":\"PROMPT\"}"));
        assertEquals(UpdateResponseCode.NOTICE.ordinal(), check("{\"status\":\"notice\"}"));
    }

    @Test
    public void aReplyWithoutOrWithAnUnknownStatusOrNoReplyIsAnError() throws Exception {
        assertEquals(UpdateResponseCode.ERROR.ordinal(), check("{\"message\":\"hi\"}"));
        assertEquals(UpdateResponseCode.ERROR.ordinal(), check("{\"status\":\"maybe\"}"));
        // With the server stopped the POST fails, and that failure must map to ERROR.
        server.stop(0);
        assertEquals(UpdateResponseCode.ERROR.ordinal(), check("{\"status\":\"continue\"}"));
    }

    @Test
    public void notReadyUntilTheAnswerComesThenItsMessageAndLink() throws Exception {
        hold = new CountDownLatch(1);
        reply = "{\"status\":\"prompt\",\"message\":\"10.6.0 is out\",\"link\":\"http://localhost/dl\"}";
        UpdateChecker checker = new UpdateChecker();
        checker.start();
        // The latch holds the reply, so a short wait sees NOT_READY. Releasing the latch lets the
        // next wait get PROMPT.
        assertEquals(UpdateResponseCode.NOT_READY.ordinal(), checker.getResponseStatus(100));
        hold.countDown();
        assertEquals(UpdateResponseCode.PROMPT.ordinal(), checker.getResponseStatus(5000));
        assertEquals("10.6.0 is out", checker.getMessage());
        assertEquals("http://localhost/dl", checker.getLink());
    }

    @Test
    public void theServerReceivesTheDataAndTimestampAsJson() throws Exception {
        reply = "{\"status\":\"continue\"}";
        UpdateChecker checker = new UpdateChecker();
        checker.addStringData("version", "10.5.0");
        checker.start();
        assertEquals(UpdateResponseCode.CONTINUE.ordinal(), checker.getResponseStatus(5000));
        assertEquals("application/json", contentType);
        JsonNode sent = new ObjectMapper().readTree(received);
        assertEquals("10.5.0", sent.get("version").asText());
        // The test never adds a timestamp, so the checker supplies it, as a JSON number.
        assertTrue(sent.get("timestamp").isNumber());
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // the post's thread ends: main can return
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
