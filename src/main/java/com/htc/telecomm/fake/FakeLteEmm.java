/*
 * Fakes an LTE EMM cause code event. It finds LteEmmCauseCodeRegistrant among the registrants that
 * RegistrantListEvent initialises, addresses it by name through findColumn and broadcasts a
 * two-int payload. Unlike FakeImsPco, it has no raw RIL path. Subclasses change only getEventType,
 * which sets both the payload value and the action suffix.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.registrant.LteEmmCauseCodeRegistrant;
import com.htc.telecomm.registrant.RegistrantListEvent;

public class FakeLteEmm extends FakeEventBase {

	public int getEventType() {
		// Gives the action FAKE_LTE_EMM8, and FakeLteEmmType9 gives FAKE_LTE_EMM9.
		return 8;
	}

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_LTE_EMM" + getEventType() : null;
	}

	@Override
	public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		ApiCall[] result = null;
		if (isFakeEnabled()) {
			result = new ApiCall[1];
			String registrantClassName = null;
			try {
				RegistrantListEvent event = new RegistrantListEvent();
				event.invoke(Operation.INIT, new Object[] {null, new MessengerHandler().createComponents(getContext())});
				// The last matching registrant's name wins; if no registrant matches or
				// initialisation throws, the name stays null.
				for (PrivateRegistrant currentRegistrant: event.getRegistrants()) {
					Class klass = currentRegistrant.getClass();
					if (klass == LteEmmCauseCodeRegistrant.class) {
						registrantClassName = getRegistrantName(currentRegistrant);
					}
				}
			} catch (Throwable error) {
				Log.e(getComponentTag(), "unable to fake " + getAction(), error);
			}
			// The first slot stays 0, so type 8 sends {0, 8}.
			int[] dummyEvent = new int[2];
			dummyEvent[1] = getEventType();
			// A name left null by a failed lookup is still sent as the Loopback value.
			Intent intent = findColumn(registrantClassName);
			intent.putExtra("IntArray", dummyEvent);
			IntentForwarder forwarder = null;
			try {
				// A construction failure is swallowed, and the broadcast is skipped.
				forwarder = new IntentForwarder(0, intent, 2);
			} catch (Throwable error) {}
			if (forwarder != null) {
				forwarder.sendBroadcast(getContext(), null, false);
			}
		}
		return result;
	}

}
