/*
 * Tests the outgoing HttpClient bean against three loopback servers that answer with their name,
 * method, URI and body. Calls to the server listed as mocker target must be answered by the mock
 * server instead, other calls reach their own host, and each logged call must leave one MongoDB
 * record.
 */
package com.drarenor.athena.appcore.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.athena.appcore.MongoTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

class ProxyHttpClientTest extends MongoTestSupport {

    /**
     * Static initializers run when the class loads, so these ports exist before Spring calls
     * mockerProperties.
     */
    static final String TARGET = server("target");
    static final String MOCK = server("mock");
    static final String OTHER = server("other");

    @Autowired
    CloseableHttpClient httpClient;

    /**
     * A loopback server that answers "name METHOD path?query body".
     */
    static String server(String name) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // trim drops the trailing space an empty body leaves, so a GET answers e.g. "other
                // GET /items".
                byte[] answer = (name + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .trim().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, which the response header needs, not the
                // character count.
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(answer);
                }
            });
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void mockerProperties(DynamicPropertyRegistry registry) {
        registry.add("athena.mocker.targets", () -> TARGET);
        registry.add("athena.mocker.uri", () -> MOCK);
    }

    String call(String url) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity());
        }
    }

    @Test
    void recordsEachOutgoingCallInMongo() throws Exception {
        HttpPost post = new HttpPost(OTHER + "/orders?q=1");
        // The header value is JSON: its name must appear as espApiId, and the header must be
        // recorded as a parsed object.
        post.setHeader("digi-service", "{\"name\":\"OrderApi\"}");
        post.setEntity(new StringEntity("order body", StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            assertEquals("other POST /orders?q=1 order body", EntityUtils.toString(response.getEntity()));
        }

        Document record = awaitRecords(1).get(0);
        assertEquals("test", record.get("appId"));
        // Only path and query are recorded as uri, without scheme, host or port.
        assertEquals("/orders?q=1", record.get("uri"));
        Document request = record.get("request", Document.class);
        assertEquals("POST", request.get("method"));
        assertEquals("order body", request.get("body"));
        assertEquals("OrderApi", request.get("espApiId"));
        assertTrue(request.getList("header", Document.class)
                .contains(new Document("key", "digi-service").append("value", new Document("name", "OrderApi"))));
        assertEquals(new Document("statusCode", 200).append("body", "other POST /orders?q=1 order body"),
                record.get("response"));
    }

    @Test
    void responseHandlerCallRecordsWhatTheHandlerReturned() throws Exception {
        // Here the handler consumes the response; the record must still hold the body it read.
        assertEquals("other GET /items", httpClient.execute(new HttpGet(OTHER + "/items"), new BasicResponseHandler()));

        assertEquals(new Document("statusCode", 200).append("body", "other GET /items"),
                awaitRecords(1).get(0).get("response"));
    }

    @Test
    void callsToTargetHostsGoToTheMocker() throws Exception {
        // TARGET's host and port must be swapped for MOCK's with path and query kept, in both
        // execute forms, while OTHER is left alone.
        assertEquals("mock GET /hello?q=1", call(TARGET + "/hello?q=1"));
        assertEquals("mock GET /hello", httpClient.execute(new HttpGet(TARGET + "/hello"), new BasicResponseHandler()));
        assertEquals("other GET /hello", call(OTHER + "/hello"));
    }

    @Test
    void skipsIgnoredCallsAndRecordsAFailedOne() throws Exception {
        // Skipped because the URL contains "skipped", the ignore-out-url value from
        // MongoTestSupport.
        call(OTHER + "/skipped/path");
        HttpGet ignoredService = new HttpGet(OTHER + "/orders");
        // Must also be skipped: the service name "SkippedApi" is expected to match "skipped"
        // despite the capital letter.
        ignoredService.setHeader("digi-service", "{\"name\":\"SkippedApi\"}");
        httpClient.execute(ignoredService).close();
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> call("http://127.0.0.1:" + closedPort + "/down"));

        Document record = awaitRecords(1).get(0);
        assertEquals("/down", record.get("uri"));
        Document response = record.get("response", Document.class);
        // A call that got no response must be recorded with the text "error" in place of a numeric
        // status.
        assertEquals("error", response.get("statusCode"));
        assertNotNull(response.get("error"));
    }
}
