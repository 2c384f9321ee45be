/*
 * Declares a game-package activity that inherits all of its behaviour unchanged from
 * UnityPlayerNativeActivity.
 */
package com.jalrorel.game.zombiederby;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
