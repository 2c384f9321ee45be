/*
 * Keeps a process-wide queue of named events. track wraps a name and a JSON payload into an event
 * and appends it. handle blocks until an event is available, and events come out in the order they
 * were tracked.
 */
package com.zaltator.managers;

import com.zaltator.entities.ZaltatorEvent;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ZaltatorEventManager  {

	private static final String TAG = "ZaltatorEventManager";

	// ************ //
	// SINGLETON
	// ************ //

	private static ZaltatorEventManager sInstance;
	private static final Object INSTANCE_LOCK = new Object ();
	public static synchronized ZaltatorEventManager getInstance() {

		synchronized (INSTANCE_LOCK) {
			if (sInstance == null) {
				sInstance = new ZaltatorEventManager();
			}

			return sInstance;
		}
	}


	// ************ //
	// PRIVATE
	// ************ //

	private LinkedBlockingQueue<ZaltatorEvent> mLinkedBlockingQueue;

	private ZaltatorEventManager () {

		mLinkedBlockingQueue = new LinkedBlockingQueue<>();

		Logger.v(TAG, "initialized");
	}

	public void track (String name, JSONObject data){
		ZaltatorEvent event = new ZaltatorEvent(name, data);
		// The queue is unbounded, so add does not block on capacity.
		mLinkedBlockingQueue.add(event);

		Logger.v(TAG, "tracked event [" + name + "]");
	}

	public ZaltatorEvent handle() {

		ZaltatorEvent event = null;

		// An interrupt is swallowed and the wait restarts, so handle only returns a non-null
		// event.
		while (event == null) {
			try {
				event = mLinkedBlockingQueue.take();

			} catch (InterruptedException e) {
				// swallow. and continue until we have a value to take from the queue.
			}
		}

		Logger.i(TAG, "event [" + event.getName() + "] was collected");


		return event;
	}
}
