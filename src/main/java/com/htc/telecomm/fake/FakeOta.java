/*
 * getIntentValues builds the broadcast through buildRilIntent and, when that yields null, rebuilds
 * it from the name of the OtaProvisionRegistrant found by initialising a RegistrantListEvent; it
 * then sends the intent through an IntentForwarder. getEventType drives both the action suffix and
 * the one-element int payload, so each subclass that overrides it gets its own action.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.registrant.OtaProvisionRegistrant;
import com.htc.telecomm.registrant.RegistrantListEvent;

import java.util.Iterator;

/**
 * Test hook that broadcasts a fake CDMA OTA provisioning status. Everything is gated by
 * isFakeEnabled().
 */
public class FakeOta extends FakeEventBase {

    /**
     * Default event type; it is appended to the action and sent as the only payload value.
     */
    public int getEventType() {
        return 8;
    }

    @Override
    public String getAction() {
        if (isFakeEnabled()) {
            // For example, event type 5 yields the action com.htc.telecomm.FAKE_OTA5.
            return "com.htc.telecomm.FAKE_OTA" + getEventType();
        }
        return null;
    }

    @Override
    public ApiCall[] getIntentValues(Long uid, Intent i, StringBuilder ret) {
        ApiCall[] array = null;
        if (isFakeEnabled()) {
            // The returned array has one slot that is never filled; the broadcast below is the
            // actual effect.
            array = new ApiCall[1];
            int[] data = new int[] { getEventType() };
            Intent ii = buildRilIntent(
                    "RIL_UNSOL_CDMA_OTA_PROVISION_STATUS",
                    data);
            // Fallback path: find the OTA registrant's name, pass it to findColumn for the intent
            // and attach the payload as IntArray.
            if (ii == null) {
                String fname = null;
                try {
                    RegistrantListEvent rle = new RegistrantListEvent();
                    Object[] args = { null, new MessengerHandler().createComponents(getContext()) };
                    rle.invoke(Operation.INIT, args);
                    Iterator iterator = rle.getRegistrants().iterator();
                    while (iterator.hasNext()) {
                        PrivateRegistrant reg = (PrivateRegistrant) iterator.next();
                        // Exact class comparison, so subclasses of OtaProvisionRegistrant do not
                        // match; if several match, the last one's name wins.
                        if (reg.getClass() == OtaProvisionRegistrant.class) {
                            fname = getRegistrantName(reg);
                        }
                    }
                } catch (Throwable t) {
                    // A failed lookup is only logged; fname then stays null or keeps the last
                    // match found before the failure.
                    Log.e(getComponentTag(), "unable to fake " + getAction(), t);
                }
                ii = findColumn(fname);
                ii.putExtra("IntArray", data);
            }
            IntentForwarder fwder = null;
            try {
                // If the forwarder can't be built the error is swallowed and nothing is broadcast,
                // though the trigger is still logged.
                fwder = new IntentForwarder(0, ii, 2);
            } catch (Throwable tt) {
                fwder = null;
            }
            if (fwder != null) {
                fwder.sendBroadcast(getContext(), null, false);
            }
            Log.d(getComponentTag(), "trigger OTA" + getEventType());
        }
        return array;
    }
}
