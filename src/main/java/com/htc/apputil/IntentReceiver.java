package com.htc.apputil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * <p>{@link IntentReceiver}
 * 
 * <p>The wrapper class of {@link BroadcastReceiver}.
 */
public class IntentReceiver extends BroadcastReceiver {

	/**
	 * Holds only the non-empty actions given to the constructor; deliver ignores any Intent whose
	 * action is not listed.
	 */
	private String[] actions;
	private Handler handler;
	private Context context;
	private String tag;
	/**
	 * Counts delivered Intents; the first delivery gets sequence 1.
	 */
	private long sequence;
	
	/**
	 * Construct the {@link BroadcastReceiver} wrapper object.
	 * 
	 * @param context
	 *      The application Context save to reference
	 * @param actions
	 *      Set of Intent Actions
	 * @param broadcastPermission
	 *      Set the broadcast permission requirements or null if delivery to anyone
	 * @param handler
	 *      The thread handler while the Intent dispatched; or null if on main thread
	 * @param tag
	 *      The logging tag of diagnostics  
	 */
	public IntentReceiver(Context context, String[] actions, String broadcastPermission, Handler handler, String tag) {
		// Registration runs inside the constructor, so an overriding onIntent may receive the
		// sticky Intent before the subclass constructor has finished.
		this.register(context, actions, broadcastPermission, handler, tag);
	}

	// ----------- Abstract functions -----------
	/**
	 * Called for each received Intent whose action is one of the registered actions.
	 * 
	 * @param intent
	 * 		the dispatched Intent object
	 * @param sequence
	 * 		the sequence id of dispatching (1-based)
	 * @param when
	 * 		the time of receiving the Intent (in
	 * 		{@link SystemClock#elapsedRealtime()}), or null for an initial or sticky Intent
	 * @param handler
	 * 		The thread handler while the Intent dispatched; or null if on main thread
	 */
	public void onIntent(Intent intent, long sequence, Long when, Handler handler) {
		// ignore by default
	}

	/**
	 * Request function to disable/release {@link IntentReceiver} object.
	 */
	public void release() {
		// A second release only logs "receiver already released" when logging is enabled.
		this.unregister();
	}

    // ----------- Helper functions -----------
    public boolean isLoggable() {
        return DebugConfig.debugEnabled;
    }

    public static final boolean isVerboseLogging() {
        return false;
    }

	private String getTag() {
		return (null!=this.tag) ? this.tag : "RxIntent";
	}

	private void register(Context receiveContext, String[] receivedActions, String receivedPermission, Handler receivedHandler, String logTag) {
		if (null==receiveContext) {
			throw new IllegalArgumentException("Context can't null");
		}
		if (null==receivedActions) {
			throw new IllegalArgumentException("actions can't null");
		}
		// construct the IntentFilter obj
		IntentFilter iFilter = new IntentFilter();
		int acctCount = 0;
		// Empty and null actions are skipped and the array is trimmed afterwards. Example: {"a",
		// "", null, "b"} yields {"a", "b"}.
		String[] acctB = new String[receivedActions.length];
		for (String acct : receivedActions) {
			if (!TextUtils.isEmpty(acct)) {
				iFilter.addAction(acct);
				acctB[acctCount] = acct;
				acctCount++;
			}
		}
		// At least one non-empty action is required.
		if (0>=acctCount) {
			throw new IllegalArgumentException("action can't empty");
		}
		String[] cstActions = new String[acctCount];
		System.arraycopy(acctB, 0, cstActions, 0, acctCount);
		// register receiver now
		this.context = receiveContext;
		// The fields are set before registerReceiver because deliver reads them, and broadcasts
		// may arrive as soon as registration completes.
		this.actions = cstActions;
		this.handler = receivedHandler;
		this.tag = logTag;
		// registerReceiver returns the current sticky Intent matching the filter, or null. That
		// result is delivered right away with a null ignore flag, which marks it "init".
		Intent stickyIntent = this.context.registerReceiver(this, iFilter, receivedPermission, receivedHandler);
		// handle the sticky Intent
		this.deliver(stickyIntent, null, null, receivedHandler);
	}

	private void deliver(Intent recvIntent, Boolean isIgnored, Long when, Handler sthandler) {
		boolean isThisThread = false;
		String action = null;
		if (null!=this.actions) {
			if (null!=recvIntent) {
				action = recvIntent.getAction();
			}
			if (!TextUtils.isEmpty(action)) {
				// test if in the regular array
				int n = 0;
				while (n<this.actions.length) {
					if (TextUtils.equals(this.actions[n], action)) {
						break;
					}
					n++;
				}
				isThisThread = (n < this.actions.length);
			}
		}
		// deliver only the registered actions
		if (isThisThread) {
			this.sequence++;
			Throwable tx = null;
			// Only a regular broadcast (isIgnored FALSE) gets a receive time. The registration
			// sticky Intent (null) and an initial sticky broadcast (TRUE) pass null.
			Long recvAt = (null!=isIgnored && !isIgnored ) ? when : null;
			// An exception from onIntent is caught and logged at error level, so it never escapes
			// onReceive.
			try {
				this.onIntent(recvIntent, this.sequence, recvAt, sthandler);
			} catch (Throwable ex) {
				tx = ex;
			}
			// add simple log message
			StringBuilder sb = new StringBuilder();
			// Log prefix: "init" for the sticky Intent returned at registration, "previous" for an
			// initial sticky broadcast.
			if (null==isIgnored) {
				sb.append("init ");
			} else if (isIgnored) {
				sb.append("previous ");
			}
			sb.append("intent ").append(this.sequence);
			if (null==tx) {
				if (IntentReceiver.isVerboseLogging()) {
					String msg = sb.toString();
					Log.d(this.getTag(), "receive " + msg + ": " + action);
				}
			} else {
				String msg = sb.toString();
				Log.e(this.getTag(), "deliver " + msg + " fail: " + action, tx);
			}
		}
	}

	/**
	 * Override {@link #onReceive(Context, Intent)} on the
	 * super class of {@link BroadcastReceiver}.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		long now = SystemClock.elapsedRealtime();
		// isInitialStickyBroadcast is true when this Intent is the stored sticky value replayed on
		// registration rather than a new broadcast.
		this.deliver(intent, Boolean.valueOf(isInitialStickyBroadcast()), Long.valueOf(now), this.handler);
	}

	private void unregister() {
		Throwable rtnTx = null;
		String failDescription = null;
		if (null!=this.context) {
			try {
				this.context.unregisterReceiver(this);
			} catch (Throwable ex) {
				rtnTx = ex;
				failDescription = "unable to release receiver";
			}
			// Cleared even when unregistering fails, so a later release does not try again.
			this.context = null;
		} else if (this.isLoggable() || IntentReceiver.isVerboseLogging()) {
			failDescription = "receiver already released";
		}
		// show the logging in error level
		if (null!=failDescription) {
			Log.e(this.getTag(), failDescription, rtnTx);
		}
	}

}
