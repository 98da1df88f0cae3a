/*
 * Stand-in for the Unity engine's player class, which is not rebuilt here: it only holds the
 * static currentActivity that XDeviceApi.getUnityActivity() reads by reflection. A test (or a
 * host embedding the SDK) sets it to the activity that plays the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
