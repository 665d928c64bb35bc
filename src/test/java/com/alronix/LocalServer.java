/*
 * These helpers are shared by the HTTP and image cache tests. They run a handler-backed loopback
 * server whose real port is read back into URLs, and a polling loop that drives Robolectric's
 * paused main looper so that callbacks posted from worker threads get delivered.
 */
package com.alronix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The ad server of the tests: a local HTTP server on 127.0.0.1, and a wait on the main looper. */
public final class LocalServer {

    public static HttpServer start(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick any free port, and url reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // A cached pool lets a handler that sleeps run alongside other requests instead of holding
        // them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the server that no body follows, whereas 0 would start a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper's posts until done holds, for five seconds at the most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Idling runs everything posted so far, and then the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A port that nothing listens on. */
    public static int closedPort() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            // The socket closes on return and frees the port, so a connection to it is refused
            // unless something else binds it meanwhile.
            return socket.getLocalPort();
        }
    }
}
