// Stand-in for the Unity engine's UnityPlayerNativeActivity (the host program, not rebuilt): a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
