/*
 * Tests the static MKBridgeApplication helpers under Robolectric. One helper detects whether the
 * package "com.brilevo.magickinder" is installed. The other opens the master app through its
 * action intent, falls back to a market search, and then to a toast. Each test starts from a fresh
 * shadow package manager and registers packages or activities itself.
 */
package com.brilevo.magickinder.xtappreceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MKBridgeApplicationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void masterAppIsInstalledOnlyOnceItsPackageIs() {
		assertFalse(MKBridgeApplication.IsMasterAppInstalled());
		PackageInfo master = new PackageInfo();
		master.packageName = "com.brilevo.magickinder";
		shadowOf(app.getPackageManager()).installPackage(master);
		assertTrue(MKBridgeApplication.IsMasterAppInstalled());
	}

	@Test
	public void openMasterAppStartsItsActionInANewTask() {
		assertTrue(MKBridgeApplication.OpenMasterApp());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brilevo.magickinder.OPEN_MK_APP", started.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void openMasterAppFallsBackToTheStoreSearchThenToAToast() {
		// With activity checking on, starting an intent that no registered activity resolves
		// fails. With nothing registered, both the master action and the store search fail, which
		// leaves only the toast.
		shadowOf(app).checkActivities(true);
		// The result stays false whenever the master action cannot start, even when the store
		// fallback below starts successfully.
		assertFalse(MKBridgeApplication.OpenMasterApp());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Master app not found.", ShadowToast.getTextOfLatestToast());

		// Registering an activity with a VIEW/DEFAULT filter for the "market" scheme lets the
		// store-search fallback resolve, while the master action still does not.
		ComponentName store = new ComponentName("store.app", "store.app.Search");
		IntentFilter search = new IntentFilter(Intent.ACTION_VIEW);
		search.addCategory(Intent.CATEGORY_DEFAULT);
		search.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, search);
		assertFalse(MKBridgeApplication.OpenMasterApp());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market", started.getData().getScheme());
		assertEquals("search", started.getData().getHost());
	}
}
