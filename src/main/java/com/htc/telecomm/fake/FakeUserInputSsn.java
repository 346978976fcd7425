/*
 * Fakes a user-input prompt by broadcasting a memory-path service request to the phone process.
 * The request is keyed by the ordinal of PopupKind.PCO_POA_PASSWORD. It returns null on every path
 * and sends nothing while fakes are disabled.
 */
package com.htc.telecomm.fake;

import android.content.Intent;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.telecomm.PopupKind;

public class FakeUserInputSsn extends FakeEventBase {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_USER_INPUT_SSN" : null;
	}

	@Override
	public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		if (isFakeEnabled()) {
			int eventType = PopupKind.PCO_POA_PASSWORD.ordinal();
			Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
			intent.setPackage("com.android.phone");
			intent.putExtra("path", "memory");
			// The same ordinal names the next extra, so reordering PopupKind changes both the
			// listed key and the key the descriptor is stored under.
			intent.putExtra("Bundle", new int[] {eventType});
			// The descriptor is a getter name plus the extra it reads, here data.
			intent.putExtra(Integer.toString(eventType), new String[] {"getStringArray", "data"});
			intent.putExtra("data", new String[] {"POA", "SSN", "3333"});

			IntentForwarder forwarder = null;
			try {
				forwarder = new IntentForwarder(0, intent, 2);
			} catch (Throwable error) {}
			if (forwarder != null) {
				forwarder.sendBroadcast(getContext(), null, false);
			}
		}
		return null;
	}

}
