package com.valdedex.emitter.network;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs requests one after another on one background thread, all with one shared HttpClient.
 */
public class RequestQueryHandler {

	private static RequestQueryHandler requestHandler = new RequestQueryHandler();

	private HttpClient httpClient;
	private Executor executor = Executors.newSingleThreadExecutor();

	private RequestQueryHandler() {
	}

	public static RequestQueryHandler getRequestHandler() {
		return requestHandler;
	}

	/**
	 * Sets the listener on the request and runs it off the calling thread; the listener is called
	 * on the background thread.
	 */
	public void send(Context context, final Request request, OnRequestFinishListener listener) {
		request.setOnRequestFinishListener(listener);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if (httpClient == null) {
					httpClient = new DefaultHttpClient();
				}
				request.execute(httpClient);
			}
		});
	}
}
