/*
 * Receives a response body parsed as a JSON object, or a failure message with its status code.
 */
package com.alronix.ad.http;

import org.json.JSONObject;

public interface HttpJsonResponse {
	 public void onSuccess(int statusCode, JSONObject response);
	 
	 public void onFailure(int statusCode, String message);
}
