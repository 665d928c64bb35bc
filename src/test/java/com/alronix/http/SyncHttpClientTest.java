/*
 * These tests run SyncHttpClient against a local server and a TextHttpResponseHandler that records
 * each outcome in a StringBuilder. The request runs on the calling thread, so the result is
 * asserted straight after get or post with no looper wait.
 */
package com.alronix.http;

import static com.alronix.LocalServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alronix.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncHttpClientTest {

    @Test
    public void requestRunsOnTheCallingThreadAndDecodesText() throws Exception {
        HttpServer server = LocalServer.start(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/bom")) {
                // The body starts with a UTF-8 byte order mark, which must not reach onSuccess.
                send(exchange, 200, "\uFEFFh\u00e9llo".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "gone".getBytes(StandardCharsets.UTF_8));
            }
        });
        final StringBuilder result = new StringBuilder();
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                result.append(statusCode + " " + responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // This appends whether a throwable came along, so the 404 case shows both the
                // decoded body and the error.
                result.append(statusCode + " " + responseBody + " " + (error != null));
            }
        };
        try {
            // No port in the URL: the port constructor's HTTP port is used.
            SyncHttpClient client = new SyncHttpClient(server.getAddress().getPort());
            client.get("http://127.0.0.1/bom", handler);
            // The é survives and the mark is gone, so the body was decoded as UTF-8 with the mark
            // dropped.
            assertEquals("200 h\u00e9llo", result.toString());

            result.setLength(0);
            client.post("http://127.0.0.1/other", handler);
            // A 404 goes to onFailure with the body text and a non-null error.
            assertEquals("404 gone true", result.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getResponseStringDropsTheBomAndKeepsNull() throws Exception {
        // Encoding with UTF_16 adds a big-endian mark ahead of the string's own U+FEFF. Decoding
        // as UTF-16 consumes that mark, so the expected café shows that getResponseString removes
        // the remaining leading U+FEFF.
        assertEquals("caf\u00e9", TextHttpResponseHandler.getResponseString(
                "\uFEFFcaf\u00e9".getBytes(StandardCharsets.UTF_16), "UTF-16"));
        // Null bytes give null, not an empty string.
        assertNull(TextHttpResponseHandler.getResponseString(null, "UTF-8"));
    }
}
