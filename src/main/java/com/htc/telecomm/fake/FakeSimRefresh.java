/*
 * Fakes a SIM refresh. It finds IccRefreshRegistrant among the registrants that
 * RegistrantListEvent initialises and broadcasts an intent that names it, with no payload extra.
 * The method returns null on every path, so no values are reported, and it does nothing while
 * fakes are disabled.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.registrant.IccRefreshRegistrant;
import com.htc.telecomm.registrant.RegistrantListEvent;

public class FakeSimRefresh extends FakeEventBase {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_SIM_REFRESH" : null;
	}

	@Override
	public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		if (isFakeEnabled()) {
			String registrantClassName = null;
			try {
				RegistrantListEvent event = new RegistrantListEvent();
				event.invoke(Operation.INIT, new Object[] {null, new MessengerHandler().createComponents(getContext())});
				// The last matching registrant's name wins; if none matches or initialisation
				// throws, the name stays null and is still sent.
				for (PrivateRegistrant currentRegistrant: event.getRegistrants()) {
					Class klass = currentRegistrant.getClass();
					if (klass == IccRefreshRegistrant.class) {
						registrantClassName = getRegistrantName(currentRegistrant);
					}
				}
			} catch (Throwable error) {
				// The error is only logged, so the request is still built and broadcast
				// afterwards.
				Log.e(getComponentTag(), "unable to fake " + getAction(), error);
			}
			Intent intent = findColumn(registrantClassName);
			IntentForwarder forwarder = null;
			try {
				// A construction failure is swallowed, and the broadcast is skipped.
				forwarder = new IntentForwarder(0, intent, 2);
			} catch (Throwable error) {}
			if (forwarder != null) {
				forwarder.sendBroadcast(getContext(), null, false);
			}
		}
		return null;
	}

}
