/*
 * Subclasses the Unity player activity and adds no behavior.
 */
package com.pelretec.extend;

import com.unity3d.player.UnityPlayerActivity;

public class PluginActivity  extends UnityPlayerActivity
{
	
}
