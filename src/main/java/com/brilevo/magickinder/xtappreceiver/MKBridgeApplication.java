/*
 * Keeps the application context in a static field so that static helpers and AccountScoutThread
 * can use it without an activity. It checks whether a package is installed and opens an activity
 * by its intent action. When that launch fails, it falls back to a store search, and after that to
 * a toast.
 */
package com.brilevo.magickinder.xtappreceiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class MKBridgeApplication extends Application {
	private static Context ctx;

	@Override
	public void onCreate() {
		MKBridgeApplication.ctx = getApplicationContext();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return ctx;
	}

	public static boolean IsMasterAppInstalled () {
		return IsAppInstalled("com.brilevo.magickinder");
	}
	
	/**
	 * Any package that is found counts as installed.
	 */
	public static boolean IsAppInstalled(String packageName) {
		boolean installed = false;
		// With no context yet, the result stays false.
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			try {
			    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			    installed = true;
			} catch (PackageManager.NameNotFoundException e) {
			    installed = false;
			}
		}
		return installed;
	}
	
	/**
	 * The result is true only when the first launch succeeds; a launch through the store fallback
	 * still returns false.
	 */
	public static boolean OpenApp(String action) {
		boolean opened = false;
		Log.w("MK_Bridge", "OpenApp-0 - " + action);
		Intent intent = new Intent(action);
		Log.w("MK_Bridge", "OpenApp-1");
		try {
			Log.w("MK_Bridge", "OpenApp-2");
			// ctx is an application context, so starting an activity from it needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.w("MK_Bridge", "OpenApp-2.1");
			ctx.startActivity(intent);
			Log.w("MK_Bridge", "OpenApp-3");
			opened = true;
		}
		catch (Exception t) {
			Log.w("MK_Bridge", "OpenApp-CATCH-4\n" + t.getMessage() + "\n" + t.getStackTrace().toString());
			try {
				Log.w("MK_Bridge", "OpenApp-CATCH-5");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.w("MK_Bridge", "OpenApp-CATCH-6");

				i.setData(Uri.parse("market://search?q=Magic%20Kinder&c=apps"));
				Log.w("MK_Bridge", "OpenApp-CATCH-7");
				// If this launch also throws, for example because nothing handles the market URI,
				// the toast below is shown instead.
				ctx.startActivity(i);
			}
			catch (Exception t2) {
				Log.w("MK_Bridge", "OpenApp-CATCH-CATCH2-8");
				Log.w("MK_Bridge", "OpenApp-CATCH-CATCH2-9");
				Toast toast = Toast.makeText(ctx, "Master app not found.", Toast.LENGTH_SHORT);
				toast.show();
				Log.w("MK_Bridge", "OpenApp-CATCH-CATCH2-10");
			}
		}
		return opened;
	}

	public static boolean OpenMasterApp() {
		return OpenApp("com.brilevo.magickinder.OPEN_MK_APP");
	}
}
