package com.zaltator.unity.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorel.game.MainActivity;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.unity.adapter.IZaltatorUnityActivity;
import com.zaltator.unity.adapter.UnityZaltatorListener;

/**
 * Unity main activity that forwards lifecycle events to ZaltatorSDK and holds the last
 * notification bundle until Unity asks to show it.
 */
public class ZaltatorUnityActivity extends MainActivity implements IZaltatorUnityActivity{
  private static final String TAG = "ZALTATOR_UNITY_ACTIVITY";
  private static final String SAVED_STATE_NOTIFICATION_DATA = "notification_data";

  /**
   * Points at the most recently created instance; onDestroy clears it only if it still points at
   * that instance.
   */
  public static Context mContext;

  private Bundle mNotificationData = null;
  private UnityZaltatorListener mZaltatorListener = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the bundle written in onSaveInstanceState, so a notification received before
    // recreation can still be shown.
    if (null != savedInstanceState) {
      if (savedInstanceState.containsKey(SAVED_STATE_NOTIFICATION_DATA)) {
        mNotificationData = savedInstanceState.getParcelable(SAVED_STATE_NOTIFICATION_DATA);
      }
    }

    // initiate Zaltator with our custom listener
    mZaltatorListener = UnityZaltatorListener.instance();
    // The listener is a process-wide singleton shared by every instance of this activity.
    ZaltatorSDK.onCreate(this, mZaltatorListener);

    // provide the zaltator listener with this ZaltatorUnityActivity instance
    mZaltatorListener.setZaltatorUnityActivity(this);

    // provide global access to current context
    mContext = this;
  }

  /**
   * allows a recreation of the activity while retaining notification data (if found)
   * @param outState Bundle in which to place your saved state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putParcelable(SAVED_STATE_NOTIFICATION_DATA, mNotificationData);
    super.onSaveInstanceState(outState);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The SDK sees the result first; the superclass gets it only when the SDK reports it was not
    // handled.
    if (!ZaltatorSDK.handleActivityResult(this, requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // onResume is called before the queue flush:
    // first, update the zaltator service with the current activity context
    // later, sending queued messages to unity
    ZaltatorSDK.onResume(this);

    // Turning sending on flushes every message queued while paused, in arrival order.
    UnityZaltatorListener.instance().setIsAllowedToSendUnityMessages(true);
  }

  @Override
  protected void onPause() {
    super.onPause();

    ZaltatorSDK.onPause(this);

    // queue unity messages
    UnityZaltatorListener.instance().setIsAllowedToSendUnityMessages(false);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    ZaltatorSDK.onNewIntent(this, intent);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    ZaltatorSDK.onDestroy(this);

    // release this activity, unless a newer one has taken its place
    if (mContext == this) {
      mContext = null;
      mZaltatorListener.setZaltatorUnityActivity(null);
    }
  }

  @Override
  public Bundle getNotificationData() {
    return mNotificationData;
  }

  @Override
  public void setNotificationData(Bundle data) {
    mNotificationData = data;
  }
}
