/*
 * Subclass of AsyncHttpClient that performs each request on the calling thread, so the call
 * returns only after the response has been handled. The constructors pass port, scheme and
 * NoHttpResponseException-fix settings straight to the parent. sendRequest adds the content type
 * header, puts the handler into synchronous mode, and then runs the request object directly
 * instead of queueing it.
 */
package com.alronix.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncHttpClient extends AsyncHttpClient {


    public SyncHttpClient() {
        // Defaults to plain ports 80 and 443 with the NoHttpResponseException fix turned off.
        super(false, 80, 443);
    }

    public SyncHttpClient(int httpPort) {
        super(false, httpPort, 443);
    }

    public SyncHttpClient(int httpPort, int httpsPort) {
        super(false, httpPort, httpsPort);
    }

    public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    public SyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }

        // Without this, the handler would try to deliver callbacks through another thread rather
        // than the current one.
        responseHandler.setUseSynchronousMode(true);

        // Runs the request on the calling thread instead of submitting it to a thread pool
        newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context).run();
        // The handle wraps no request, since the work has already finished by the time it is
        // returned.
        return new RequestHandle(null);
    }
}
