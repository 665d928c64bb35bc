/*
 * Runs one GET or POST on a new thread using the HttpClient from HttpClientHelper. It reports to a
 * byte listener or a JSON listener, as chosen by the constructor. Each callback from the worker is
 * posted to the main looper of the given Context and is skipped once that context is cleared.
 * Headers, timeouts, URL and method are read by the worker when it runs, so they should be set
 * before asyncExecute. cancel clears the context and listeners and interrupts the thread, and the
 * byte read loop also checks the cancel flag between chunks.
 */
package com.alronix.ad.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHandle {
	public static enum HttpType {GET, POST}
	/**
	 * Counters for the byte download. contentLength is what the entity reports, which HttpEntity
	 * gives as negative when the length is unknown.
	 */
	private long receivedLength;
	private long contentLength;

	/**
	 * Size of each read from the response stream, so progress is reported in steps of at most 4096
	 * bytes.
	 */
	protected static final int BUFFER_SIZE = 4096;
	private HttpByteResponse byteResponse = null;
	private int connectTimeOut = 10 * 1000;

	/**
	 * Holds request headers until a byte-listener GET gets a response with headers, after which it
	 * holds the response headers that getHeaders returns.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private HttpType httpType;
	/**
	 * volatile because cancel sets it on the caller's thread while the worker reads it in the
	 * download loop.
	 */
	private volatile boolean isCanceled = false;
	private HttpJsonResponse jsonResponse = null;

	private Context applicationContext;

	private Thread myThread;
	
	private String requestString;
	
	private int socketTimeOut = 10 * 1000;
	
	/**
	 * Written on the worker thread and read by the runnable that analysisJsonResponse posts to the
	 * main thread.
	 */
	String jsonString;

	/**
	 * Byte-listener constructor; the JSON listener stays null, so the dispatch in asyncExecute and
	 * analysisResponse takes the byte path.
	 */
	public HttpHandle(Context context, String requestString, HttpType httpType, HttpByteResponse byteResponse) {
		applicationContext = context;
		
		this.requestString = requestString;
		this.httpType = httpType;
		this.byteResponse = byteResponse;
		jsonResponse = null;
	}

	public HttpHandle(Context context, String requestString, HttpType httpType, HttpJsonResponse jsonResponse) {
		applicationContext = context;
		
		this.requestString = requestString;
		this.httpType = httpType;
		this.jsonResponse = jsonResponse;
		byteResponse = null;
	}
	
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}
	
	public void setSocketTimeOut(int socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
	}

	public void setRequestString(String requestString){
		this.requestString = requestString;
	}
	public void setHttpType(HttpType httpType){
		this.httpType = httpType;
	}
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * Existing keys are overwritten, and later changes to the caller's map are not seen here.
	 */
	public void addHeaders(Map<String, String> headers) {
		for (String key : headers.keySet()) {
			this.headers.put(key, headers.get(key));
		}
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getHeaders(){
		return headers;
	}
	
	/**
	 * Clearing the context stops any further posts, since every post checks it first. The read
	 * loop also checks isCanceled between chunks. Posts already queued still run, but find no
	 * listener.
	 */
	public void cancel() {
		isCanceled = true;

		byteResponse = null;
		jsonResponse = null;
		applicationContext = null;
		
		try {
			if (myThread != null) {
				myThread.interrupt();				
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Each call starts a new worker thread and replaces myThread, so cancel interrupts only the
	 * latest one.
	 */
	public void asyncExecute() {
		try {
			myThread = new Thread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						// onStart is posted only for a byte listener; the JSON interface has no
						// start callback.
						if (applicationContext != null) {
							new Handler(applicationContext.getMainLooper()).post(new Runnable(){
								@Override
								public void run() {
									if (byteResponse != null) {
										byteResponse.onStart();
									}
								}
							});
						}
						
						// The timeouts are written into the params of the client that
						// HttpClientHelper returns, not into the request object.
						HttpClient httpClient = HttpClientHelper.getHttpClient();
						HttpParams httpParams = httpClient.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeOut);
						HttpConnectionParams.setSoTimeout(httpParams, socketTimeOut);
						
						// With neither listener set, a GET sends nothing.
						if (httpType == HttpType.GET) {
							HttpGet httpGet = new HttpGet(requestString);

							if (byteResponse != null) {
								for (String key : headers.keySet()) {
									httpGet.addHeader(key, headers.get(key));
								}
								
								HttpResponse response = httpClient.execute(httpGet);
								Header[] responseHeaders = response.getAllHeaders();
								if (responseHeaders != null && responseHeaders.length > 0) {
									// Request headers are dropped only when the response has at
									// least one header; pairs with a null name or value are
									// skipped.
									headers.clear();
									for (Header header : responseHeaders) {
										String name = header.getName();
										String value = header.getValue();
										if (name != null && value != null) {
											headers.put(name, value);
										}
									}
								}
								
								analysisByteResponse(response);
							} else if (jsonResponse != null) {
								for (String key : headers.keySet()) {
									httpGet.addHeader(key, headers.get(key));
								}
								// setHeader replaces any Content-Encoding header copied in the
								// loop above.
								httpGet.setHeader("Content-Encoding", "gzip, deflate");
								// BasicResponseHandler returns the body as a string and throws
								// HttpResponseException for a status of 300 or more, which the
								// catch below reports with status 0.
								analysisJsonString(httpClient.execute(httpGet, new BasicResponseHandler()));
							}
						} else {
							// Anything that is not GET goes out as a POST with no entity, so data
							// travels only in requestString and the headers.
							HttpPost httpPost = new HttpPost(requestString);
							
							for (String key : headers.keySet()) {
								httpPost.addHeader(key, headers.get(key));
							}
							analysisResponse(httpClient.execute(httpPost));
						}
					} catch (Throwable e) {
						// Any error on the worker, including a timeout, is reported with status 0;
						// a null message shows up as "throwable : null".
						handleFailureMessage(0, e.getMessage());
					}
				}
			});
			myThread.start();
		} catch (Throwable e) {
			// Reached only if creating or starting the thread fails; these callbacks run directly
			// on the calling thread and are not posted.
			if (jsonResponse != null) {
				jsonResponse.onFailure(0, "throwable : " + e.getMessage());
			}
			
			if (byteResponse != null) {
				byteResponse.onFailure(0, "throwable in thread : " + e.getMessage());
			}
		}
	}
	
	/**
	 * The prefix depends on the listener type: the message "timeout" becomes "throwable : timeout"
	 * for JSON and "throwable in thread : timeout" for bytes.
	 */
	private void handleFailureMessage(final int statusCode, final String message) {
		if (applicationContext != null) {
			new Handler(applicationContext.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (jsonResponse != null) {
						jsonResponse.onFailure(statusCode, "throwable : " + message);
					}
					
					if (byteResponse != null) {
						byteResponse.onFailure(statusCode, "throwable in thread : " + message);
					}
				}
			});
		}
	}
	
	/**
	 * POST path only; GET makes this choice inline.
	 */
	private void analysisResponse(HttpResponse response) {
		if (byteResponse != null) {
			analysisByteResponse(response);
		} else if (jsonResponse != null) {
			analysisJsonResponse(response);
		}
	}
	
	/**
	 * Parses on the main thread. A parse error goes to onFailure with status 0, and success always
	 * reports 200 because the handler result carries no status.
	 */
	private void analysisJsonString(final String string) {
		try {
			if (applicationContext != null) {
				new Handler(applicationContext.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						if (jsonResponse != null) {
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(string);
							} catch (Throwable e) {
								jsonResponse.onFailure(0, e.getMessage());
								return;
							}
							
							try {
								jsonResponse.onSuccess(200, jsonObject);
							} catch (Throwable e) {
							}
						}
					}
				});
			}
		} catch (Throwable e) {
			handleFailureMessage(0, "File too large to fit into available memory");
		}
	}
	
	/**
	 * Reports the real status code, and no status is checked, so any POST with a parseable JSON
	 * body reaches onSuccess.
	 */
	private void analysisJsonResponse(HttpResponse response) {
		if (response == null) {
			try {
				handleFailureMessage(0, "response is null!");
			} catch (Throwable e) {
				handleFailureMessage(0, "File too large to fit into available memory");
			}
			return;
		}
		
		final int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null) {
			try {
				// The whole body is read as UTF-8 on the worker thread before posting, so network
				// reads stay off the main thread.
				jsonString = EntityUtils.toString(httpEntity, "utf-8");
			} catch (IOException e1) {
				e1.printStackTrace();
				handleFailureMessage(statusCode, e1.getMessage());
				return;
			}
			
			if (applicationContext != null) {
				new Handler(applicationContext.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						if (jsonResponse != null) {
							Log.e("HttpHandle", "onsuccess " + statusCode + ", "+ jsonString);
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(jsonString);
							} catch (Throwable e) {
								jsonResponse.onFailure(statusCode, e.getMessage());
								return;
							}
							
							try {
								// Exceptions thrown by the listener are swallowed so they do not
								// escape the main-thread runnable.
								jsonResponse.onSuccess(statusCode, jsonObject);
							} catch (Throwable e) {
							}
						}
					}
				});
			}
		} else {
			handleFailureMessage(statusCode, "response entity content is null");
		}
	}
	
	@SuppressWarnings("unused")
	private void analysisByteResponse(HttpResponse response) {
		if (response == null) {
			try {
				if (applicationContext != null) {
					new Handler(applicationContext.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							byteResponse.onFailure(0, "response is null!");
						}
					});
				}
			} catch (Throwable e) {
				if (applicationContext != null) {
					new Handler(applicationContext.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							byteResponse.onFailure(0, "File too large to fit into available memory");
						}
					});
				}
			}
			return;
		}
		
		final int statusCode = response.getStatusLine().getStatusCode();

		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null) {
			try {
				//get content
				contentLength = httpEntity.getContentLength();
				receivedLength = 0;
				InputStream inputStream = httpEntity.getContent();
				
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int readBytes = 0;
				byte[] sBuffer = new byte[BUFFER_SIZE];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					// A canceled read returns with no success or failure callback, and closes the
					// connection without reading the rest of the entity.
					if (isCanceled) {
						if (inputStream instanceof ConnectionReleaseTrigger) {
							((ConnectionReleaseTrigger) inputStream).abortConnection();
						}
						return;
					}
					buffer.write(sBuffer, 0, readBytes);
					receivedLength += readBytes;
					// report progress on the main thread after each chunk
					if (applicationContext != null) {
						// Copied because receivedLength keeps growing before the post runs. For
						// example, after two 4096-byte chunks this posts 8192.
						final long progress = receivedLength;
						new Handler(applicationContext.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								if (byteResponse != null) {
									byteResponse.onProgress(progress, contentLength);
								}
							}
						});
					}
				}
				
				// Releases the entity's content once the stream has reached its end.
				httpEntity.consumeContent();
				
				if (applicationContext != null) {
					new Handler(applicationContext.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (byteResponse != null) {
								byteResponse.onSuccess(statusCode, buffer.toByteArray());
							}
						}
					});
				}
			} catch (Throwable e) {
				// Any read error, including running out of memory for the buffer, becomes a
				// failure that carries the response status code.
				if (applicationContext != null) {
					new Handler(applicationContext.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (byteResponse != null) {
								byteResponse.onFailure(statusCode, "response entity constraintLength is error");
							}
						}
					});
				}
			}
		} else {
			// A response without an entity counts as a failure, not as a success with an empty
			// array.
			if (applicationContext != null) {
				new Handler(applicationContext.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (byteResponse != null) {
							byteResponse.onFailure(statusCode, "response entity is null");
						}
					}
				});
			}
		}
	}
}
