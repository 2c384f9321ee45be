package com.zaltator.managers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's internal usage events (host clicks, received broadcasts). They are kept until flushed;
 * this build has no analytics library to send them to, so a flush writes them to the log.
 */
public class MixpanelManager {

	private static final String TAG = "MixpanelManager";

	public enum Button {
		Ask2BuyMenu,
		Ask2Buy,
		Center
	}

	private static MixpanelManager sInstance;

	public static synchronized MixpanelManager getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new MixpanelManager();
		}

		return sInstance;
	}

	private final List<JSONObject> mPendingEvents = new ArrayList<JSONObject>();

	private MixpanelManager() {
	}

	public void sendHostClickEvent(Button button) {
		send("hostClick", "button", button.name());
	}

	public void sendDynamicReceiverActionReceived(String action) {
		send("dynamicReceiverActionReceived", "action", action);
	}

	/**
	 * The user changed: events kept so far belong to the former one.
	 */
	public void reloadConfigAndInit() {
		flushAll();
	}

	public synchronized void flushAll() {
		for (JSONObject event : mPendingEvents) {
			Logger.v(TAG, "event: " + event);
		}
		mPendingEvents.clear();
	}

	private synchronized void send(String name, String property, String value) {
		try {
			JSONObject event = new JSONObject();
			event.put("event", name);
			event.put(property, value);
			event.put("app_user_id", ZaltatorManager.getInstance().getAppUserId());
			event.put("time", System.currentTimeMillis());
			mPendingEvents.add(event);
		} catch (JSONException e) {
			Logger.e(TAG, "failed to build event " + name, e);
		}
	}
}
