/*
 * Turns Zaltator SDK callbacks into Unity messages and holds the state the Unity adapter shares:
 * the current activity, the last developer payload and a gate that holds messages back. Callbacks
 * go through the inner UnityMessagesProxy, which sends at once when allowed and otherwise queues;
 * reopening the gate flushes the queue in arrival order. ZaltatorUnityActivity closes the gate in
 * onPause and opens it in onResume, and the adapter stores payloads before it starts SDK flows.
 */
package com.zaltator.unity.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityZaltatorListener extends ZaltatorListener {
  private static final String TAG = "UNITY_ZALTATOR_LISTENER";
  private static UnityZaltatorListener sInstance = null;
  /**
   * Null until an activity registers; notifications that arrive while it is null are dropped.
   */
  private IZaltatorUnityActivity mZaltatorUnityActivity;
  private UnityMessagesProxy mUnityMessagesProxy = new UnityMessagesProxy();
  /**
   * Not cleared after use, so every later payload request returns this value until it is replaced.
   */
  private String mDeveloperPayload;

  public static UnityZaltatorListener instance() {
    if (null == sInstance) {
      sInstance = new UnityZaltatorListener();
    }

    return sInstance;
  }

  private UnityZaltatorListener() {}

  public void setZaltatorUnityActivity(IZaltatorUnityActivity zaltatorUnityActivity) {
    Log.v(TAG, "setZaltatorUnityActivity");
    mZaltatorUnityActivity = zaltatorUnityActivity;
  }

  public void storeTemporaryDeveloperPayload(String developerPayload) {
    mDeveloperPayload = developerPayload;
  }

  public void setIsAllowedToSendUnityMessages(boolean isAllowed) {
    mUnityMessagesProxy.setIsAllowedToSendUnityMessages(isAllowed);
  }

  @Override
  public void generateDeveloperPayload(String callbackId) {
    Log.v(TAG, "UnityZaltatorListener.generateDeveloperPayload was triggered");

    // A null or empty stored payload is sent as an empty string, so the SDK gets a non-null
    // fragment.
    String payloadFragment = TextUtils.isEmpty(mDeveloperPayload) ? "" : mDeveloperPayload;
    ZaltatorSDK.setDeveloperPayload(callbackId, payloadFragment);
  }

  @Override
  public void onIncomingNotification(Bundle bundle) {
    try {
      Log.v(TAG, "UnityZaltatorListener.onIncomingNotification was triggered");

      if (null != mZaltatorUnityActivity) {
        // save data in current activity, so the notification can be shown later
        mZaltatorUnityActivity.setNotificationData(bundle);

        // The message carries no parameters; the bundle itself stays on the activity for
        // Adapter.showNotification.
        mUnityMessagesProxy.send(new UnityMessage("onIncomingNotificationMessage"));

      } else {
        Log.e(TAG, "no zaltatorUnityActivity is assigned. ignoring request");
      }
    } catch (Exception ex) {
      Log.e(TAG, "failed to send message to unity");
    }
  }

  @Override
  public void onZaltatorClosed(Context context, ZaltatorExitCodes zaltatorExitCode, String data) {
    try {
      Log.v(TAG, "UnityZaltatorListener.onZaltatorClosed was triggered");

      // The exit code's name and the data become two parameters joined by ':::'; a null data
      // string is sent as the text "null".
      mUnityMessagesProxy.send(new UnityMessage("onZaltatorClosedMessage", zaltatorExitCode.toString(), data));
    } catch (Exception ex) {
      Log.e(TAG, "failed to send message to unity");
    }
  }

  @Override
  public void grantCredits(String callbackId, String type, String count) {
    try {
      // The SDK is told the grant succeeded before Unity hears of it, whether the Unity message is
      // then sent or queued.
      Log.v(TAG, "UnityZaltatorListener.grantCredits was triggered");

      // send result to sdk
      ZaltatorSDK.grantResult(callbackId, true);

      // send event to unity's zaltator proxy plugin
      mUnityMessagesProxy.send(new UnityMessage("grantCreditsMessage", type, count));

    } catch (Exception ex) {
      Log.e(TAG, "failed to send message to unity");
    }
  }

  @Override
  public void grantSku(String callbackId, String sku, String count) {
    try {
      Log.v(TAG, "UnityZaltatorListener.grantSku was triggered");

      // send result to sdk
      ZaltatorSDK.grantResult(callbackId, true);

      // send event to unity's zaltator proxy plugin
      mUnityMessagesProxy.send(new UnityMessage("grantSkuMessage", sku, count));
    } catch (Exception ex) {
      Log.e(TAG, "failed to send message to unity");
    }
  }

  private class UnityMessagesProxy {
    private Queue<UnityMessage> mMessagesQueue = new LinkedBlockingQueue<UnityMessage>();
    /**
     * Starts open, so messages sent before the first pause go straight to Unity.
     */
    private boolean mIsAllowedToSend = true;

    public UnityMessagesProxy() {
    }

    public synchronized void send(UnityMessage message) {
      if (mIsAllowedToSend) {
        message.send();
      } else {
        mMessagesQueue.add(message);
      }
    }

    public synchronized void setIsAllowedToSendUnityMessages(boolean isAllowed) {
      Log.v(TAG, String.format("UnityProxy IsAllowedToSend is set to: %s", isAllowed));

      mIsAllowedToSend = isAllowed;
      if (mIsAllowedToSend) {
        flush();
      }
    }

    /**
     * Runs under the proxy lock held by setIsAllowedToSendUnityMessages, so nothing is queued
     * mid-flush; each message is removed only after send returns, so if one throws, it and the
     * rest stay queued.
     */
    private void flush() {
      if (mIsAllowedToSend) {
        Log.v(TAG, "flushing");

        Iterator<UnityMessage> iter = mMessagesQueue.iterator();
        while (iter.hasNext()) {
          UnityMessage currentMsg = iter.next();
          currentMsg.send();
          iter.remove();
        }
      }
    }
  }
}
