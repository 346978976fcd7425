/*
 * Fakes an OEM hook string event that carries a reserved IMS PCO marker and the event type. It
 * first tries to send the string array as a raw unsolicited RIL response. When that intent cannot
 * be built, it finds OemStringRegistrant among the registrants that RegistrantListEvent
 * initialises and addresses that registrant by name instead. Either intent is broadcast through
 * IntentForwarder, and the method returns a one-slot array whose element is never set.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.registrant.OemStringRegistrant;
import com.htc.telecomm.registrant.RegistrantListEvent;

public class FakeImsPco extends FakeEventBase {

	/**
	 * Used as the second string of the payload and as the action suffix, so 5 gives the action
	 * FAKE_IMS_PCO5.
	 */
	public int getEventType() {
        return 5;
    }

    @Override
	public String getAction() {
        return isFakeEnabled() ? "com.htc.telecomm.FAKE_IMS_PCO" + getEventType() : null;
    }

    @Override
    public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
        ApiCall[] result = null;
        if (isFakeEnabled()) {
            result = new ApiCall[1];
            String[] dummyEvent = new String[] {"operator_reserved_pco_ims", Integer.toString(getEventType())};
            Intent intent = buildRilIntent("RIL_UNSOL_OEM_HOOK_STRING", dummyEvent);
            // Fakes are known to be enabled here, so null means a RIL constant failed to resolve.
            if (intent == null) {
                String registrantClassName = null;
                try {
                    RegistrantListEvent event = new RegistrantListEvent();
                    event.invoke(Operation.INIT, new Object[] {null, new MessengerHandler().createComponents(getContext())});
                    // If several registrants match, the last one's name is kept; if none matches,
                    // the name stays null.
                    for (PrivateRegistrant currentRegistrant: event.getRegistrants()) {
                        Class klass = currentRegistrant.getClass();
                        if (klass == OemStringRegistrant.class) {
                            registrantClassName = getRegistrantName(currentRegistrant);
                        }
                    }
                } catch (Throwable error) {
                    Log.e(getComponentTag(), "unable to fake " + getAction(), error);
                }

                intent = findColumn(registrantClassName);
                intent.putExtra("StringArray", dummyEvent);
            }
            IntentForwarder forwarder = null;
            try {
                // A failure to build the forwarder is swallowed, and nothing is broadcast.
                forwarder = new IntentForwarder(0, intent, 2);
            } catch (Throwable error) {}
            if (forwarder != null) {
                forwarder.sendBroadcast(getContext(), null, false);
            }
			Log.d(getComponentTag(), "trigger ims PCO" + getEventType());
        }
        return result;
    }

}
