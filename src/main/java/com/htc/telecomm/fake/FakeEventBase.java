/*
 * Base for fake telephony events that builds service-request intents aimed at the phone process;
 * its subclasses then broadcast these intents. findColumn addresses a single registrant by name.
 * buildRilIntent reads platform RIL constants through reflection and marshals a parcel shaped like
 * an unsolicited response. Both return null while isFakeEnabled() is false, and buildRilIntent
 * also returns null when either constant cannot be read.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.os.Parcel;

import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.events.BaseIntentReceiver;

import java.util.LinkedList;

public class FakeEventBase extends BaseIntentReceiver {

	@Override
	public String getComponentTag() {
		// Log tag used by every subclass for its error and debug output.
		return "TcFake";
	}

	/** The registrant's key in the registrant list: its register method (the addMethod column). */
	String getRegistrantName(PrivateRegistrant registrant) {
		return registrant.buildPathSegment(true, new LinkedList());
	}

	/**
	 * Callers attach the payload extra themselves, as FakeLteEmm adds IntArray and FakeImsPco adds
	 * StringArray.
	 */
	public static Intent findColumn(String columnName) {
		// Stays null when fakes are disabled, so the caller gets no intent to send.
		Intent intent = null;
		if (isFakeEnabled()) {
			intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
			intent.setPackage("com.android.phone");
			intent.putExtra("path", "Loopback");
			intent.putExtra("Loopback", columnName);
		}
		return intent;
	}

	// Packs an unsolicited RIL response into a parcel and asks the phone process to inject it.
	public static Intent buildRilIntent(String eventName, Object params) {
		Intent intent = null;
		if (isFakeEnabled()) {
			// Lookups below pass a class name and a null receiver, so they read static fields.
			ReflectionUtil ru = new ReflectionUtil(null, null);
			Integer responseUnsolicited = null;
			try {
				// A missing class or field, or a non-Integer value, throws inside the try and
				// leaves this null.
				responseUnsolicited = Integer.class.cast(ru.getFieldValue("com.android.internal.telephony.RIL", "RESPONSE_UNSOLICITED", (Object) null));
			} catch (Throwable error) {}
			Integer event = null;
			try {
				event = Integer.class.cast(ru.getFieldValue("com.android.internal.telephony.RILConstants", eventName, (Object) null));
			} catch (Throwable error) {}
			// Both constants must resolve; otherwise null is returned even though fakes are
			// enabled.
			if (responseUnsolicited != null && event != null) {
				byte[] packed = null;
				Parcel bytes = null;
				try {
					bytes = Parcel.obtain();
					// The parcel holds the unsolicited marker, then the event id, then an optional
					// payload; a params object of any other type adds nothing after the two ints.
					bytes.writeInt(responseUnsolicited);
					bytes.writeInt(event);
					if (params != null) {
						if (params instanceof byte[]) {
							bytes.writeByteArray((byte[]) params);
						} else if (params instanceof int[]) {
							bytes.writeIntArray((int[]) params);
						} else if (params instanceof String[]) {
							bytes.writeStringArray((String[]) params);
						}
					}
					// If a write or marshall throws, packed stays null and the intent below still
					// goes out with a null RIL extra.
					packed = bytes.marshall();
				} catch (Throwable error) {}
				// Recycling sits outside the try so the pooled parcel is released even when
				// marshalling failed.
				if (bytes != null) {
					bytes.recycle();
				}
				intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
				intent.setPackage("com.android.phone");
				intent.putExtra("path", "Registrant");
				intent.putExtra("insert", "RIL");
				intent.putExtra("RIL", packed);
			}
		}
		return intent;
	}

}
