/*
 * These tests drive AsyncHttpClient and HttpHandle against a local server whose paths give fixed
 * JSON, an error status, plain text, a multi-buffer body, an endless trickle and a delayed reply.
 * A single Recorder implements both response interfaces and appends each callback to events as one
 * line, so tests check the last line or the whole list. Callbacks arrive through the main looper,
 * so awaitLast or idleUntil must run it before events is read. Tests that reuse the list clear it
 * between requests.
 */
package com.alronix.ad.http;

import static com.alronix.LocalServer.idleUntil;
import static com.alronix.LocalServer.send;
import static com.alronix.LocalServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alronix.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
    /**
     * The body is three whole HttpHandle buffers plus 100 bytes, which leaves room for several
     * progress callbacks.
     */
    private static final byte[] BIG = new byte[3 * HttpHandle.BUFFER_SIZE + 100];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final AsyncHttpClient client = new AsyncHttpClient();
    private HttpServer server;

    private final Recorder recorder = new Recorder();
    /**
     * The server thread sets this when writing the trickle fails, which is how the cancel test
     * sees that the client closed its connection.
     */
    private final AtomicBoolean dripBroken = new AtomicBoolean();

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/json")) {
                String token = exchange.getRequestHeaders().getFirst("X-Token");
                send(exchange, 200, ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/error")) {
                send(exchange, 500, "{\"error\":\"bad\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/text")) {
                send(exchange, 200, "plain text".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/bytes")) {
                exchange.getResponseHeaders().add("X-Id", "7");
                send(exchange, 200, BIG);
            } else if (path.equals("/drip")) {
                // Length 0 starts a chunked reply. At 50 ms per buffer, the 100 writes take about
                // five seconds, longer than any wait in these tests.
                exchange.sendResponseHeaders(200, 0);
                try {
                    for (int i = 0; i < 100; i++) {
                        exchange.getResponseBody().write(new byte[HttpHandle.BUFFER_SIZE]);
                        exchange.getResponseBody().flush();
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    dripBroken.set(true);
                }
            } else if (path.equals("/slow")) {
                try {
                    // The one-second delay outlasts the 200 ms timeout set in the timeout test.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String awaitLast() throws InterruptedException {
        // Only a success or failure line ends a request, so start and progress lines do not end
        // the wait.
        idleUntil(() -> !events.isEmpty() && events.get(events.size() - 1).matches("(success|failure).*"));
        return events.get(events.size() - 1);
    }

    @Test
    public void jsonGetSendsHeadersAndFailsOnErrorStatus() throws Exception {
        client.addHeader("X-Token", "abc");
        // Recorder fits both response types, so the cast picks the JSON overload of get.
        client.get(context, url(server, "/json"), (HttpJsonResponse) recorder);
        assertEquals("success 200 {\"token\":\"abc\"}", awaitLast());

        events.clear();
        client.get(context, url(server, "/missing"), (HttpJsonResponse) recorder);
        // On GET, an error status is reported to onFailure with status 0 and a throwable message,
        // not passed to onSuccess.
        assertTrue(awaitLast().startsWith("failure 0 throwable : "));

        events.clear();
        client.get(context, url(server, "/text"), (HttpJsonResponse) recorder);
        // A 200 reply whose body is not JSON also fails with status 0 on GET.
        assertTrue(awaitLast().startsWith("failure 0 "));
    }

    @Test
    public void byteGetReportsStartProgressBodyAndResponseHeaders() throws Exception {
        HttpHandle handle = new HttpHandle(context, url(server, "/bytes"), HttpHandle.HttpType.GET, (HttpByteResponse) recorder);
        handle.addHeader("X-Request", "1");
        handle.asyncExecute();

        // awaitLast returns only once the success line is in, so every start and progress line is
        // already recorded.
        assertEquals("success 200 " + BIG.length, awaitLast());
        assertEquals("start", events.get(0));
        long last = 0;
        // Every line between start and success must be a progress line with a growing count and
        // the full length as its total, and the last count must equal the body length.
        for (String event : events.subList(1, events.size() - 1)) {
            String[] parts = event.split("[ /]");
            assertEquals("progress", parts[0]);
            assertTrue(Long.parseLong(parts[1]) > last);
            last = Long.parseLong(parts[1]);
            assertEquals(BIG.length, Long.parseLong(parts[2]));
        }
        assertEquals(BIG.length, last);
        // The header was sent as X-Id and is looked up as X-id, so the test expects getHeaders
        // lookups to ignore case.
        assertEquals("7", handle.getHeaders().get("X-id"));
    }

    @Test
    public void jsonPostPassesTheServersStatus() throws Exception {
        client.post(context, url(server, "/error"), (HttpJsonResponse) recorder);
        // Unlike GET, POST passes an error status on to onSuccess together with the JSON body.
        assertEquals("success 500 {\"error\":\"bad\"}", awaitLast());

        events.clear();
        client.post(context, url(server, "/text"), (HttpJsonResponse) recorder);
        // A non-JSON body on POST fails with the real status 200, not 0.
        assertTrue(awaitLast().startsWith("failure 200 "));
    }

    @Test
    public void bytePostGivesTheBody() throws Exception {
        client.post(context, url(server, "/bytes"), (HttpByteResponse) recorder);
        assertEquals("success 200 " + BIG.length, awaitLast());
    }

    @Test
    public void timeoutAndRefusedConnectionGiveFailureZero() throws Exception {
        // 200 ms is shorter than the one-second delay of /slow, so the read times out.
        client.setTimeOut(200);
        client.get(context, url(server, "/slow"), (HttpJsonResponse) recorder);
        assertEquals("failure 0 throwable : Read timed out", awaitLast());

        events.clear();
        client.get(context, "http://127.0.0.1:" + LocalServer.closedPort() + "/", (HttpByteResponse) recorder);
        // A refused connection fails in the request thread, and the message prefix tells it apart
        // from the timeout's message.
        assertTrue(awaitLast().startsWith("failure 0 throwable in thread : "));
    }

    @Test
    public void cancelStopsTheLatestRequestsCallbacks() throws Exception {
        client.get(context, url(server, "/slow"), (HttpJsonResponse) recorder);
        // Cancelling straight after get must silence that request, whatever stage it has reached.
        client.cancel();

        // Whether the request was dropped before it went out or its answer came later.
        Thread.sleep(1500);
        // The 1.5 s sleep outlasts the one-second reply, so any callback it would post is already
        // queued before the looper runs.
        idleUntil(() -> true);
        assertEquals(new ArrayList<String>(), events);

        // Progress and success already queued on the main looper.
        HttpHandle done = new HttpHandle(context, url(server, "/bytes"), HttpHandle.HttpType.GET, (HttpByteResponse) recorder);
        done.asyncExecute();
        // Half a second lets the whole body arrive and its callbacks be posted, and cancelling
        // then must stop those queued callbacks from running.
        Thread.sleep(500);
        done.cancel();
        idleUntil(() -> true);
        assertEquals(new ArrayList<String>(), events);

        // A download under way: its connection is closed.
        HttpHandle reading = new HttpHandle(context, url(server, "/drip"), HttpHandle.HttpType.GET, (HttpByteResponse) recorder);
        reading.asyncExecute();
        // More than one event means start plus at least one progress line, so the download is
        // under way when cancel is called.
        idleUntil(() -> events.size() > 1);
        reading.cancel();
        // The wait passes only once the server's write throws, which shows the connection was
        // closed; otherwise it times out.
        idleUntil(dripBroken::get);
    }

    /**
     * Each callback becomes one line: status and body for JSON, and status and byte count for
     * bytes.
     */
    private class Recorder implements HttpJsonResponse, HttpByteResponse {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            events.add("success " + statusCode + " " + response);
        }

        @Override
        public void onSuccess(int statusCode, byte[] body) {
            events.add("success " + statusCode + " " + body.length);
        }

        @Override
        public void onFailure(int statusCode, String message) {
            events.add("failure " + statusCode + " " + message);
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onProgress(long progress, long total) {
            events.add("progress " + progress + "/" + total);
        }
    }
}
