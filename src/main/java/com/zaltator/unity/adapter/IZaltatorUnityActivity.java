package com.zaltator.unity.adapter;

import android.os.Bundle;

/**
 * An interface used in order to allow different activity objects
 * to be part of communication with Unity SDK.
 */
public interface IZaltatorUnityActivity {
  /**
   * May return null; showNotification then logs and does nothing.
   */
  public Bundle getNotificationData();

  public void setNotificationData(Bundle data);
}
