/*
 * Sends every backend request through one process-wide Volley queue, made on the first getInstance
 * call; the context passed to later calls is ignored.
 */
package com.zaltator.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Sends the SDK's requests to the backend through one Volley queue.
 */
public class Communicator {

	private static Communicator sInstance;

	public static synchronized Communicator getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new Communicator(ctx);
		}

		return sInstance;
	}

	private final RequestQueue mRequestQueue;

	private Communicator(Context ctx) {
		// The application context is kept, so the queue never holds an Activity alive.
		mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
	}

	public void sendRequestToBackend(Request<?> request) {
		Logger.v("Communicator", "sending " + request.getUrl());
		// add only enqueues; Volley runs the request on its own threads and calls the listeners
		// later.
		mRequestQueue.add(request);
	}
}
