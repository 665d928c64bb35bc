/*
 * Sends single HTTP requests off the main thread. Headers and the two timeouts set here are kept
 * as defaults. Each get or post builds a new HttpHandle, copies those defaults into it and starts
 * it, and the handle then reports results through the listener passed in. Only the most recently
 * started handle is remembered.
 */
package com.alronix.ad.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AsyncHttpClient {
	/**
	 * Replaced by every get or post, so cancel reaches only the last request started; earlier
	 * requests keep running.
	 */
	private HttpHandle httpHandle;
	/**
	 * Milliseconds, handed on to HttpConnectionParams; 10 * 1000 is ten seconds, and socketTimeOut
	 * has the same default.
	 */
	private int connectTimeOut = 10 * 1000;
	private Map<String, String> headers = new HashMap<String, String>();
	private int socketTimeOut = 10 * 1000;
	
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * Sets the connect and socket timeouts to the same value, in milliseconds.
	 */
	public void setTimeOut(int timeOut) {
		setConnectTimeOut(timeOut);
		setSocketTimeOut(timeOut);
	}
	
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}
	
	public void setSocketTimeOut(int socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
	}
	
	public void get(Context applicationContext, String requestString, HttpJsonResponse jsonResponse) {
		httpHandle = new HttpHandle(applicationContext, requestString, HttpHandle.HttpType.GET, jsonResponse);
		
		// Entries are copied one by one into the handle, so headers added here later do not affect
		// a request already started.
		httpHandle.addHeaders(headers);
		httpHandle.setConnectTimeOut(connectTimeOut);
		httpHandle.setSocketTimeOut(socketTimeOut);
		httpHandle.asyncExecute();
	}
	
	public void get(Context applicationContext, String requestString, HttpByteResponse byteResponse) {
		httpHandle = new HttpHandle(applicationContext, requestString, HttpHandle.HttpType.GET, byteResponse);
		
		httpHandle.addHeaders(headers);
		httpHandle.setConnectTimeOut(connectTimeOut);
		httpHandle.setSocketTimeOut(socketTimeOut);
		
		httpHandle.asyncExecute();
	}
	
	public void post(Context applicationContext, String requestString, HttpJsonResponse jsonResponse) {
		httpHandle = new HttpHandle(applicationContext, requestString, HttpHandle.HttpType.POST, jsonResponse);

		httpHandle.addHeaders(headers);
		httpHandle.setConnectTimeOut(connectTimeOut);
		httpHandle.setSocketTimeOut(socketTimeOut);
		
		httpHandle.asyncExecute();
	}
	
	public void post(Context applicationContext, String requestString, HttpByteResponse byteResponse) {
		httpHandle = new HttpHandle(applicationContext, requestString, HttpHandle.HttpType.POST, byteResponse);
		
		httpHandle.addHeaders(headers);
		httpHandle.setConnectTimeOut(connectTimeOut);
		httpHandle.setSocketTimeOut(socketTimeOut);
		
		httpHandle.asyncExecute();
	}
	
	/**
	 * Does nothing before the first get or post.
	 */
	public void cancel() {
		if (httpHandle != null) {
			httpHandle.cancel();
		}
	}
}
