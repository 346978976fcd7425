package com.htc.apputil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * <p>{@link IntentServiceRouter}
 * 
 * <p>The <b>IntentServiceRouter</b> is a {@code BroadcastReceiver} that
 * forwards each received broadcast Intent to the {@link Service} class
 * returned by {@link #resolveService(Intent, Context, StringBuilder, Bundle)}.
 * 
 * @see IntentReceiver
 */
public class IntentServiceRouter extends BroadcastReceiver {

	// ---------------- Abstract functions --------------------

	/**
	 * Overwritten to return the logging tag.
	 *
	 * @return
	 * 		The logging tag; an empty value falls back to the default tag.
	 */
	public String getLogTag() {
		// An empty return, or an exception, makes onReceive fall back to "RxIntentSrv".
		return "RxIntentSrv";
	}

	/**
	 * Overwritten to resolve the target Service to launch for the Intent.
	 *
	 * @param intent
	 * 		The dispatching Intent object.
	 * @param context
	 * 		Current running Context.
	 * @param service
	 * 		<b>OUTPUT</b> parameter: the action of the forwarded Intent.
	 * @param bundeledExtras
	 * 		<b>OUTPUT</b> parameter: extras to put onto the forwarded Intent.
	 * @return
	 * 		The {@code Service} class object of your implementation.
	 * 		Return {@code NULL} if to ignore this Intent.
	 */
	public Class resolveService(Intent intent, Context context, StringBuilder service, Bundle bundeledExtras) {
		// The text written to service becomes the forwarded action. If it is left empty, onReceive
		// drops the Intent as "no dest".
		return null;
	}

	// ---------------- The construction --------------------
	public IntentServiceRouter() {
		
	}

	// ---------------- Helper function --------------------
    public boolean isLoggable() {
        return DebugConfig.debugEnabled;
    }

    public static final boolean isVerboseLogging() {
        return false;
    }

    // ---------------- The handling dispatching event --------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without an action are ignored entirely, with no log.
		if (context==null || intent==null) {
			return ;
		}
		String action = intent.getAction();
		if (null!=action) {
			StringBuilder builder = new StringBuilder();
			Bundle parms = new Bundle();
			Throwable ex = null;
			// invoke the dispatcher function
			Class service = null;
			try {
				// An exception here is kept for the log and leaves service null, so nothing is
				// forwarded.
				service = this.resolveService(intent, context, builder, parms);
			} catch (Throwable t) {
				ex = t;
			}
			// show diagnostics
			String tag = null;
			try{
				tag = this.getLogTag();
			} catch (Throwable t) {
			}
			if (TextUtils.isEmpty(tag)) {
				tag = "RxIntentSrv";
			}
			StringBuilder logBuilder = new StringBuilder();
			// Example: an elapsed time of 120000 ms logs as "rx 1d4c0-" followed by the action.
			logBuilder.append("rx ").append(Long.toHexString(SystemClock.elapsedRealtime())).append('-').append(action);
			if (null==service && null==ex) {
				logBuilder.append(", no serv");
			} else if (null!=service) {
				// Only a Service subclass with a non-empty action is forwarded; anything else is
				// logged and dropped.
				if (!Service.class.isAssignableFrom(service)) {
					logBuilder.append(", err serv(").append(service.getCanonicalName()).append(')');
					service = null;
				} else if (TextUtils.isEmpty(builder.toString())) {
					logBuilder.append(", no dest");
					service = null;
				}
			}
			if (null!=service) {
				// dispatch Intent to the resolved target Service
				Intent redirect = new Intent();
				redirect.setAction(builder.toString());
				// The package and class make the forwarded Intent explicit, targeting this app's
				// own service.
				redirect.setPackage(context.getPackageName());
				redirect.setClass(context, service);
				// replaceExtras installs only the resolver's extras; extras of the received Intent
				// are not carried over.
				if (!parms.isEmpty()) {
					// add to the intent message extra value
					redirect.replaceExtras(parms);
				}
				// forward to the service now
				Throwable tx = null;
				try {
					// startService returns its failure instead of throwing; a thrown error is
					// handled the same way.
					IntentForwarder forwarder = new IntentForwarder(0, redirect, 3); 
					tx = forwarder.startService(context, null, null);
				} catch (Throwable t) {
					tx = t;
				}
				if (null!=tx) {
					ex = tx;
				}
			}
			// Every dropped or failed Intent is logged; successful forwards are logged only when
			// logging is enabled.
			if (null==service || null!=ex || this.isLoggable() || IntentServiceRouter.isVerboseLogging()) {
				Log.d(tag, logBuilder.toString(), ex);
			}
		}
	}

}
