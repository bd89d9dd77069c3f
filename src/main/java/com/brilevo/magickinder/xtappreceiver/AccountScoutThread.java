package com.brilevo.magickinder.xtappreceiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Background thread that fills MKBridge.authToken from the Account Manager and then posts one
 * message to the handler. It runs off the main thread because getResult blocks until the
 * authenticator answers.
 */
public class AccountScoutThread extends Thread {
	
	/**
	 * NOTE: this value must match the accountType with which the AuthenticatorActivity was implemented, else the requested account could not be 
	 * found and "authToken" will never be populated.
	 */
	private static final String AUTH_TOKEN_TYPE = "com.brilevo.magickinder";

	private final boolean invalidate;
	private final Handler handler;
	private final Context ctx;
	private final int what;
	private Account account = null;
	private AccountManager accountManager = null;
	
	public static final int THREAD_DONE = 0x4004;
	public static final int THREAD_RENEW_DONE = 0x8008;
	public static final int THREAD_GET_DONE = 0xA00A;
	
	public AccountScoutThread (Handler h) {
		this(h, false, 0);
	}

	/**
	 * @param what 0 reports THREAD_DONE, 1 reports THREAD_RENEW_DONE, 2 reports THREAD_GET_DONE
	 */
	public AccountScoutThread (Handler h, boolean invalidate, int what) {
		super();
		this.invalidate = invalidate;
		this.handler = h;
		this.ctx = MKBridgeApplication.getContext();
		this.what = what;
	}
	
	@Override
	public void run() {
		Log.w("MK_Bridge", "Thread started");
		accountManager = AccountManager.get(ctx);
		Log.w("MK_Bridge", "--Finding authToken...");
		findAuthToken();
		Log.w("MK_Bridge", "--Found authToken: "+(MKBridge.authToken == null || MKBridge.authToken.length() == 0 ? "(null)" : "(hidden)"));
		// A value of what outside 0 to 2 posts no message, so the caller is never told the lookup
		// ended.
		switch (what) {
		case 0:
			handler.obtainMessage(THREAD_DONE).sendToTarget();
			break;
		case 1:
			handler.obtainMessage(THREAD_RENEW_DONE).sendToTarget();
			break;
		case 2:
			handler.obtainMessage(THREAD_GET_DONE).sendToTarget();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Looks up the authToken of the first account of AUTH_TOKEN_TYPE and stores it in MKBridge.authToken.
	 * When invalidate is true, the current authToken is invalidated in the Account Manager first;
	 * otherwise the token returned by the Account Manager may be an old one.
	 */
	private void findAuthToken () {
		Log.w("MK_Bridge", "findAuthToken-0");
		try {
			if (invalidate) {
				// A failed invalidation is only logged, and the lookup below still runs.
				accountManager.invalidateAuthToken(AUTH_TOKEN_TYPE, MKBridge.authToken);
			}
		}
		catch (Exception ex) {
			Log.e("MK_Bridge", ex.getMessage() + "\n" + ex.getStackTrace().toString());
		}
		
		try {
			Log.w("MK_Bridge", "findAuthToken-1");
			if (accountManager.getAccountsByType(AUTH_TOKEN_TYPE).length > 0) {
				Log.w("MK_Bridge", "Lenght > 0");
				// When several accounts of this type exist, only the first is used.
				account = accountManager.getAccountsByType(AUTH_TOKEN_TYPE)[0];
				try {
					Log.w("MK_Bridge", "findAuthToken-2");
					// With notifyAuthFailure set to true, the Bundle may hold a sign-in intent
					// instead of a token when none is cached.
					AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null);
					Bundle result = future.getResult();
					Log.w("MK_Bridge", ""+result.keySet());
					Log.w("MK_Bridge", "----Got Bundle from Futures");

					if (result.containsKey(AccountManager.KEY_AUTHTOKEN) && result.getString(AccountManager.KEY_AUTHTOKEN).length() > 0) {
						MKBridge.authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
						Log.w("MK_Bridge", "----We got the authToken");
					}
					else {
						// No token came back, so the previous (possibly invalidated) one is cleared.
						// After the sign-in activity starts, the thread still reports at once
						// without waiting for the user.
						MKBridge.authToken = null;
						if (result.containsKey(AccountManager.KEY_INTENT)) {
							Log.w("MK_Bridge", "----Requesting authToken");
							Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
							// ctx is the application context, so the activity needs its own task
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
							Log.w("MK_Bridge", "----authToken rquested");
						}
					}
				}
				catch (Exception ex) {
					Log.w("MK_Bridge", "Impossible to obtain authToken from the given account: "+ex.getMessage());
					// Any failure while fetching the token leaves authToken null, and the handler
					// is still notified.
					MKBridge.authToken = null;
				}
				Log.w("MK_Bridge", "----We got an account");
			}
			else {
				Log.w("MK_Bridge", "Lenght == 0");
				// No account of this type means no token.
				MKBridge.authToken = null;				
			}
		}
		catch (Exception ex) {
			MKBridge.authToken = null;
			Log.w("MK_Bridge", "Generic error occurred: "+ex.getMessage());
		}
	}

}
