/*
 * Drives MKBridge under Robolectric. Each test seeds accounts and tokens through the shadow
 * AccountManager, launches the activity with extras, and waits for its background work by polling
 * "MK_Bridge" log lines. It then checks the static fields the bridge fills and the messages
 * relayed to Unity, which the UnityPlayer stub writes to the "Unity" log. The static fields
 * outlive each test, so tests set them first when a stale value matters.
 */
package com.brilevo.magickinder.xtappreceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MKBridgeTest {
	private static final String TYPE = "com.brilevo.magickinder";
	private final Account account = new Account("kid", TYPE);
	private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

	private void addAccount(String token) {
		shadowOf(accounts).addAccount(account);
		// The token is stored with the account type as its token type, the same pair that
		// peekAuthToken reads back later.
		accounts.setAuthToken(account, TYPE, token);
	}

	/** Launches MKBridge as the launcher would and returns the activity that it starts. */
	private Intent launchBridge() throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MKBridge.class)
				.putExtra("miniGame", "puzzle").putExtra("AVATAR_ID", "owl-7");
		MKBridge bridge = Robolectric.buildActivity(MKBridge.class, intent).setup().get();
		// The started activity is read only after "THREAD_DONE" appears, so a start made once the
		// background work finishes is not missed.
		await("THREAD_DONE");
		Intent next = shadowOf(bridge).getNextStartedActivity();
		Log.i("Launcher", "started " + next.getComponent().getClassName());
		return next;
	}

	/** Runs the main looper until MKBridge's handler logs text. */
	private static void await(String text) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about 5 s in all. Each round idles the main
		// looper so that messages posted by worker threads can run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MK_Bridge")) {
				// Matching is by substring over all logs kept since the last clear. An earlier
				// "THREAD_GET_DONE" would satisfy a later wait, so tests call ShadowLog.clear
				// before repeating a call.
				if (item.msg.contains(text)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("MKBridge never logged " + text);
	}

	private static List<String> sentToUnity() {
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	@Test
	public void launchReadsExtrasFetchesTokenAndOpensUnity() throws InterruptedException {
		addAccount("token-1");
		Intent next = launchBridge();
		assertEquals("puzzle", MKBridge.miniGame);
		assertEquals("owl-7", MKBridge.AVATAR_ID);
		assertEquals("token-1", MKBridge.authToken);
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void launchWithoutAccountStillOpensUnity() throws InterruptedException {
		// Seeding a stale value shows that a launch without any account overwrites authToken with
		// null.
		MKBridge.authToken = "stale";
		Intent next = launchBridge();
		assertNull(MKBridge.authToken);
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void getTokenSendsTheTokenEvenWhenNull() throws InterruptedException {
		launchBridge();
		MKBridge.GetToken("Hud", "OnToken");
		await("THREAD_GET_DONE");
		assertEquals(List.of("UnitySendMessage Hud.OnToken(null)"), sentToUnity());

		addAccount("token-2");
		ShadowLog.clear();
		MKBridge.GetToken("Menu", "OnLogin");
		await("THREAD_GET_DONE");
		assertEquals(List.of("UnitySendMessage Menu.OnLogin(token-2)"), sentToUnity());
	}

	@Test
	public void renewTokenInvalidatesTheTokenAndSendsOnlyANewOne() throws InterruptedException {
		addAccount("token-new");
		launchBridge();
		MKBridge.authToken = "token-old";
		MKBridge.RenewToken("Hud", "OnToken");
		await("THREAD_RENEW_DONE");
		assertEquals(List.of("UnitySendMessage Hud.OnToken(token-new)"), sentToUnity());

		ShadowLog.clear();
		// The first renew invalidated "token-new" and fetched nothing newer. This second renew
		// therefore finds no token, clears authToken and sends nothing.
		MKBridge.RenewToken("Hud", "OnToken");
		await("THREAD_RENEW_DONE");
		assertNull(accounts.peekAuthToken(account, TYPE));
		assertNull(MKBridge.authToken);
		assertEquals(List.of(), sentToUnity());

		// An empty-string token is treated like no token: authToken becomes null and nothing is
		// sent.
		accounts.setAuthToken(account, TYPE, "");
		MKBridge.authToken = "token-old";
		ShadowLog.clear();
		MKBridge.RenewToken("Hud", "OnToken");
		await("THREAD_RENEW_DONE");
		assertNull(MKBridge.authToken);
		assertEquals(List.of(), sentToUnity());
	}
}
