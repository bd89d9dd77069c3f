/*
 * Reads the "miniGame" and "AVATAR_ID" extras and starts an AccountScoutThread to fetch the auth
 * token, then opens the Unity player activity once that thread reports THREAD_DONE. The static
 * RenewToken and GetToken record a Unity game object and method name, then start a thread whose
 * result message the handler forwards to Unity. The token, the targets and the handler are static
 * and shared between the UI thread and the worker threads. RenewToken and GetToken use the handler
 * made in onCreate, so onCreate must have run first.
 */
package com.brilevo.magickinder.xtappreceiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MKBridge extends Activity {
	public static String miniGame = null;
	public static String AVATAR_ID = null;
	public static String authToken = null;
	/**
	 * Each RenewToken or GetToken call overwrites these, so a reply is sent to whichever target
	 * was set last.
	 */
	private static String targetGameObject, targetMethodName;
	private static Handler handler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		Log.w("MKBridge", "getIntent()");
		miniGame = data.getStringExtra("miniGame");
		Log.w("MKBridge", "getStringExtra(minigame): "+miniGame);
		AVATAR_ID = data.getStringExtra("AVATAR_ID");
		Log.w("MKBridge", "getStringExtra(AVATAR_ID): "+AVATAR_ID);

		// Inside the anonymous Handler, "this" means the handler, so the activity is captured
		// here.
		final MKBridge bridge = this;
		
		// A Handler made without a looper binds to the looper of the creating thread, so
		// handleMessage runs on the main thread here.
		handler = new Handler() {
			/** gets called on messages from AccountScoutThread */
			@Override
			public void handleMessage(Message msg) {
				Log.w("MKBridge", "Handled message {"+msg+"}");
				switch (msg.what) {
				case AccountScoutThread.THREAD_DONE: 
					Log.w("MK_Bridge", "authToken THREAD_DONE from AccountManager: " + (MKBridge.authToken == null || MKBridge.authToken.length() == 0 ? "(null)" : "(hidden)"));
					bridge.startActivity(new Intent(bridge, UnityPlayerActivity.class));
					break;
					
				case AccountScoutThread.THREAD_RENEW_DONE: 
					// A renew reply is forwarded only when a token exists; a null token is only
					// logged.
					if (MKBridge.authToken != null) {
						Log.w("MK_Bridge", "authToken THREAD_RENEW_DONE from AccountManager: " + (MKBridge.authToken == null || MKBridge.authToken.length() == 0 ? "(null)" : "(hidden)"));
						UnityPlayer.UnitySendMessage(targetGameObject, targetMethodName, MKBridge.authToken);
					}
					else {
						Log.w("MK_Bridge", "authToken THREAD_RENEW_DONE from AccountManager: null");
						
					}
					break;

				case AccountScoutThread.THREAD_GET_DONE: 
					Log.w("MK_Bridge", "authToken THREAD_GET_DONE from AccountManager: " + (MKBridge.authToken == null || MKBridge.authToken.length() == 0 ? "(null)" : "(hidden)"));
					// Unlike the renew case, this forwards the token even when it is null.
					UnityPlayer.UnitySendMessage(targetGameObject, targetMethodName, MKBridge.authToken);
					break;

				default:
					break;
				}
			}
		};
		Log.w("MKBridge", "Starting Thread...");
		// The one-argument constructor passes invalidate false and what 0, so the reply is
		// THREAD_DONE.
		AccountScoutThread thread = new AccountScoutThread(handler);
		thread.start();
	}
	
	/**
	 * Invalidates the current authToken and requests a new one for the user's account.
	 */
	public static void RenewToken(String targetGameObject, String targetMethodName) {
		Log.w("MKBridge", "Begin RENEW TOKEN...");
		MKBridge.targetGameObject = targetGameObject;
		MKBridge.targetMethodName = targetMethodName;
		// invalidate true drops the old token first, and what 1 makes the thread reply
		// THREAD_RENEW_DONE.
		AccountScoutThread thread = new AccountScoutThread(handler, true, 1);
		Log.w("MKBridge", "Thread created RENEW...");
		thread.start();
		Log.w("MKBridge", "New thread STARTED RENEW...");
	}
	
	/**
	 * Gets current user's authToken already in place.
	 */
	public static void GetToken(String targetGameObject, String targetMethodName) {
		Log.w("MKBridge", "Begin GET TOKEN...");
		MKBridge.targetGameObject = targetGameObject;
		MKBridge.targetMethodName = targetMethodName;
		// invalidate false keeps any cached token, and what 2 makes the thread reply
		// THREAD_GET_DONE.
		AccountScoutThread thread = new AccountScoutThread(handler, false, 2);
		Log.w("MKBridge", "Thread created GETTOKEN...");
		thread.start();
		Log.w("MKBridge", "New thread STARTED GETTOKEN...");
	}
}
