// Stand-in for the Unity engine's player, which is not rebuilt here: it holds the activity that
// Unity hands to plug-ins and prints the messages that plug-ins send to C# game objects.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Nothing reaches C#, unlike real Unity.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
