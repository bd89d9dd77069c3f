// Stand-in for the Unity engine, which loads this plug-in and is not rebuilt here.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	/**
	 * Unity would call methodName of the GameObject gameObject with message; this only logs it.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
	}
}
