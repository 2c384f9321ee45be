/*
 * Packs a method name and string arguments into one message for the Unity game object
 * ZaltatorAndroidObject; send delivers it with UnityPlayer.UnitySendMessage, which takes a single
 * string argument.
 */
package com.zaltator.unity.adapter;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Class UnityMessage wraps any message which should be send to unity
 */
public class UnityMessage {

  private static final String GAME_OBJECT = "ZaltatorAndroidObject";
  /**
   * Several parameters become one string joined by this delimiter, e.g. "coins" and "5" give
   * "coins:::5"; no parameters give an empty string.
   */
  private static final String MULTI_PARAMS_DELIMITER = ":::";

  private String mInvokedMethod;
  private String mParams;

  public UnityMessage(String invokedMethod, String... params) {
    mInvokedMethod = invokedMethod;
    mParams = join(params, MULTI_PARAMS_DELIMITER);
  }

  public void send() {
    Log.v("UnityMessage", String.format("sending message. method: %s. params: %s", mInvokedMethod, mParams));

    UnityPlayer.UnitySendMessage(GAME_OBJECT, mInvokedMethod, mParams);
  }

  private static String join(String[] list, String delimiter) {
    StringBuilder sb = new StringBuilder();
    boolean firstTime = true;

    for (String s : list) {
      if (!firstTime) {
        sb.append(delimiter);
      }

      firstTime = false;
      sb.append(s);
    }


    return sb.toString();
  }
}
