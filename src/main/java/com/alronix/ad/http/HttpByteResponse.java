/*
 * Receives the raw response bytes, start and progress notices, or a failure message with its
 * status code.
 */
package com.alronix.ad.http;

public interface HttpByteResponse {
	public void onSuccess(int statusCode, byte[] body);
	public void onFailure(int statusCode, String message);
	public void onStart();
	public void onProgress(long progress, long total);
}
