package com.zaltator.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the SDK's periodic tasks on the main thread while the host activity is resumed
 * (startAll on resume, stopAll on pause). A task runs at once when started, then once every period.
 */
public class Scheduler {

	private static final String TAG = "Scheduler";

	private static Scheduler sInstance;

	/**
	 * ctx is unused, and every caller shares the one instance.
	 */
	public static synchronized Scheduler getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new Scheduler();
		}

		return sInstance;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Runnable> mTasks = new HashMap<String, Runnable>();
	private boolean mIsRunning;

	private Scheduler() {
	}

	public synchronized void schedule(final String name, final Runnable task, final long periodMs) {
		Runnable periodicTask = new Runnable() {
			@Override
			public void run() {
				// Runs outside the lock. The next run is posted after this one ends, so the gap
				// between starts is periodMs plus the run's time.
				task.run();
				synchronized (Scheduler.this) {
					// a task replaced or stopped during its run is not posted again
					if (mIsRunning && mTasks.get(name) == this) {
						mHandler.postDelayed(this, periodMs);
					}
				}
			}
		};

		// A task with the same name replaces the old one and drops its pending run.
		Runnable former = mTasks.put(name, periodicTask);
		if (former != null) {
			mHandler.removeCallbacks(former);
		}
		if (mIsRunning) {
			mHandler.post(periodicTask);
		}
		Logger.v(TAG, "scheduled " + name);
	}

	public synchronized void startAll() {
		mIsRunning = true;
		for (Runnable task : mTasks.values()) {
			// Removing the task first keeps a second startAll from posting it twice.
			mHandler.removeCallbacks(task);
			mHandler.post(task);
		}
	}

	public synchronized void stopAll() {
		mIsRunning = false;
		for (Runnable task : mTasks.values()) {
			mHandler.removeCallbacks(task);
		}
	}
}
