package com.alronix.http;

import java.io.UnsupportedEncodingException;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Decodes raw response bytes with the handler's charset and forwards them to the String callbacks.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String LOG_TAG = "TextHttpResponseHandler";

    public TextHttpResponseHandler() {
        // Uses UTF-8 when no charset is given.
        this("UTF-8");
    }

    public TextHttpResponseHandler(String encoding) {
        super();
        setCharset(encoding);
    }

    /**
     * Fired when a request returns successfully, override to handle in your own code
     *
     * @param statusCode   the status code of the response
     * @param headers      return headers, if any
     * @param responseBody the returned content as a string
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String responseBody);

    /**
     * Fired when a request fails and you do not override {@link #onFailure(int, org.apache.http.Header[], byte[], Throwable)}
     *
     * @param statusCode   the status code of the response
     * @param headers      return headers, if any
     * @param responseBody the response body, if any
     * @param error        the underlying cause of the failure
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        try {
            onSuccess(statusCode, headers, getResponseString(responseBytes, getCharset()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        try {
            onFailure(statusCode, headers, getResponseString(responseBytes, getCharset()), throwable);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /** Decodes response bytes into a string using the given charset
     *
     * @param charset     charset to create string with
     * @param stringBytes response bytes
     * @return String
     * @throws java.io.UnsupportedEncodingException
     */
    public static String getResponseString(byte[] stringBytes, String charset)
            throws UnsupportedEncodingException {
        // Null bytes give null, not an empty string.
        String toReturn = (stringBytes == null ? null : new String(stringBytes, charset));
        if (toReturn != null && toReturn.startsWith("\uFEFF")) {
            // Remove BOM from string
            return toReturn.substring(1);
        }
        return toReturn;
    }
}
