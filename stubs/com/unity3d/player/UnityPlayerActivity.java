// Stand-in for the Unity engine's UnityPlayerActivity (the host program, not rebuilt): a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
