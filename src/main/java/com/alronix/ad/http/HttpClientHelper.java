/*
 * Each call builds a fresh DefaultHttpClient with its default settings, so every caller owns the
 * instance and any params set on it.
 */
package com.alronix.ad.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands each request a client of its own, so the timeouts that HttpHandle sets into its params
 * bound only that request, and requests on several threads never share a connection.
 */
public class HttpClientHelper {
	/**
	 * DefaultHttpClient is deprecated in later Apache HttpClient releases, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
