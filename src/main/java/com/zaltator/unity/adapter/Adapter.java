/*
 * Entry point a Unity app calls to reach the Zaltator SDK. Each call reads Unity's current
 * activity and forwards to ZaltatorSDK only when that activity implements IZaltatorUnityActivity;
 * otherwise it logs an error and does nothing. Before the SDK starts, purchase and center calls
 * hand the developer payload to the shared UnityZaltatorListener, which returns it when the SDK
 * asks for a payload. showNotification reads the bundle that the listener saved on the activity.
 */
package com.zaltator.unity.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zaltator.api.ZaltatorSDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * This class is being used by a unity app in order to activate zaltator functionality
 */
public class Adapter {
  private static final String TAG = "ZALTATOR_UNITY_ADAPTER";

  /**
   * Created lazily on the first instance() call and then kept in this static field.
   */
  private static Adapter sInstance = null;

  public static Adapter instance() {
    if (null == sInstance) {
      sInstance = new Adapter();
    }

    return sInstance;
  }

  private Adapter() {
    // singleton
  }

  /**
   * Logging and user id are passed straight to the SDK and need no activity.
   */
  public void setLogEnabled(boolean isEnabled) {
    ZaltatorSDK.setLogEnabled(isEnabled);
  }

  public void setAppUserId(String appUserId) {
    ZaltatorSDK.setAppUserId(appUserId);
  }

  /**
   * The payload stays on the listener until the next purchase or center call replaces it, so a
   * later payload request without a new call reuses it.
   */
  public void startPurchase(String sku, boolean showNonCurrentPurchaseButton, String developerPayload) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {

      // set developer payload about to be sent
      UnityZaltatorListener.instance().storeTemporaryDeveloperPayload(developerPayload);

      // The payload is stored before this call so the SDK's generateDeveloperPayload callback
      // already sees it.
      ZaltatorSDK.startPurchase(activity, sku, showNonCurrentPurchaseButton);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void showNotification() {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      IZaltatorUnityActivity zaltatorUnityActivity = (IZaltatorUnityActivity)activity;
      // This is the bundle that UnityZaltatorListener.onIncomingNotification stored; it stays null
      // until a notification arrives.
      Bundle data = zaltatorUnityActivity.getNotificationData();

      // With no stored notification, nothing is shown and only an error is logged.
      if (null != data) {
        ZaltatorSDK.showNotification(activity, data);

      } else {
        Log.e(TAG, "unable to show notification. no data was found in current activity");
      }
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  /**
   * Handles the payload the same way as startPurchase, then opens the center.
   */
  public void startZaltatorCenter(String developerPayload) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      UnityZaltatorListener.instance().storeTemporaryDeveloperPayload(developerPayload);
      ZaltatorSDK.startZaltatorCenter(activity);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void track(String eventName) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      ZaltatorSDK.track(activity, eventName);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void track(String eventName, String jsonParams) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      JSONObject paramsToSend = null;

      try {
        // Text that fails to parse is logged, and the event is still tracked with null parameters.
        paramsToSend = new JSONObject(jsonParams);
      } catch (Exception ex) {
        Log.e(TAG, "error while creating json object from jsonParams: " + jsonParams);
      }

      ZaltatorSDK.track(activity, eventName, paramsToSend);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void trackStorePurchaseStarted(String sku) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      ZaltatorSDK.trackStorePurchaseStarted(activity, sku);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void trackStorePurchaseSuccess(String sku) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      ZaltatorSDK.trackStorePurchaseSuccess(activity, sku);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  public void trackStorePurchaseFailure() {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      ZaltatorSDK.trackStorePurchaseFailure(activity);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

  /**
   * reasonOrd is the position of the reason in ZaltatorSDK.StoreFailureReasons; for example, 0
   * selects the first declared constant.
   */
  public void trackStorePurchaseFailure(int reasonOrd) {
    Activity activity = UnityPlayer.currentActivity;

    if (activity instanceof IZaltatorUnityActivity) {
      // A negative value or one past the last constant throws ArrayIndexOutOfBoundsException,
      // which is not caught here.
      ZaltatorSDK.StoreFailureReasons reason = ZaltatorSDK.StoreFailureReasons.values()[reasonOrd];
      ZaltatorSDK.trackStorePurchaseFailure(activity, reason);
    } else {
      Log.e(TAG, "activity is not IZaltatorUnityActivity. " + activity);
    }
  }

}
