/*
 * The game's activity keeps a static handle to itself, set in the constructor, and a static list
 * of plug-in listeners. Each overridden lifecycle callback first calls the parent, then passes the
 * event to the registered listeners in registration order. The list is guarded by its own lock,
 * and each dispatch walks a copy, so listeners may add or remove themselves while being notified.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity base: the plug-ins reach the running activity and its events through it.
 */
public class HCApplication extends UnityPlayerActivity {

	/**
	 * volatile, so other threads read the latest instance; nothing clears it, and it stays set
	 * after onDestroy.
	 */
	private static volatile HCApplication sInstance = null;
	private static final List<AbstractActivityEventListener> sListeners = new ArrayList<AbstractActivityEventListener>();

	public HCApplication() {
		sInstance = this;
	}

	/**
	 * @return the running activity (set as soon as it is constructed)
	 */
	public static HCApplication getInstance() {
		return sInstance;
	}

	public static void addListener(AbstractActivityEventListener listener) {
		synchronized (sListeners) {
			sListeners.add(listener);
		}
	}

	public static void removeListener(AbstractActivityEventListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/**
	 * Copy taken under the lock; dispatching over it avoids a ConcurrentModificationException when
	 * a listener changes the list.
	 */
	private static List<AbstractActivityEventListener> listeners() {
		synchronized (sListeners) {
			return new ArrayList<AbstractActivityEventListener>(sListeners);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (AbstractActivityEventListener l : listeners()) {
			l.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AbstractActivityEventListener l : listeners()) {
			l.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (AbstractActivityEventListener l : listeners()) {
			l.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (AbstractActivityEventListener l : listeners()) {
			l.onActivityResult(requestCode, resultCode, data);
		}
	}
}
