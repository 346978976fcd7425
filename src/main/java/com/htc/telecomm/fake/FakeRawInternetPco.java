/*
 * getIntentValues packs getEventType() into a byte payload, prefixed with a header when the RIL
 * class reports the OEM identifier QUALCOMM, and broadcasts it as RIL_UNSOL_OEM_HOOK_RAW. If
 * buildRilIntent returns null, the intent is rebuilt from the name of the PcoNotifyRegistrant
 * found by initialising a RegistrantListEvent, with the payload attached as ByteArray. The event
 * type also forms the action suffix, so a subclass overriding it gets its own action.
 */
package com.htc.telecomm.fake;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.PrivateRegistrant;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.registrant.PcoNotifyRegistrant;
import com.htc.telecomm.registrant.RegistrantListEvent;

import java.util.Iterator;

/**
 * Test hook that broadcasts a fake raw OEM hook event carrying an internet PCO payload. Everything
 * is gated by isFakeEnabled().
 */
public class FakeRawInternetPco extends FakeEventBase {

    /**
     * Event type written into the payload's type byte and appended to the action name.
     */
    public int getEventType() {
        return 5;
    }

    @Override
    public String getAction() {
        if (isFakeEnabled()) {
            return "com.htc.telecomm.FAKE_INTERNET_PCO" + getEventType();
        }
        return null;
    }

    @Override
    public ApiCall[] getIntentValues(Long uid, Intent i, StringBuilder ret) {
        ApiCall[] array = null;
        // Base payload size of 260 bytes; the header case adds 8 bytes plus the identifier's
        // length.
        final int len = 256 + 4;
        if (isFakeEnabled()) {
            // The returned array has one slot that is never filled; the broadcast is the actual
            // effect.
            array = new ApiCall[1];
            byte[] data = null;
            int offset = 0;
            // The RIL class is loaded reflectively; if OEM_IDENTIFIER can't be read, prop is null
            // and the plain payload is used.
            ReflectionUtil ru = new ReflectionUtil(null, null);
            Class klass = null;
            String prop = null;
            klass = ru.loadClass("com.android.internal.telephony.RIL");
            try {
                prop = (String) ReflectionUtil.getStaticFieldValue(klass, "OEM_IDENTIFIER", (Object) null);
            } catch (Throwable t) {
                prop = null;
            }
            // prefix the OEM identifier header when the RIL reports QUALCOMM
            if (TextUtils.equals(prop, "QUALCOMM")) {
                // With QUALCOMM (8 characters) the array is 260 + 8 + 8 = 276 bytes: the
                // identifier, then two four-byte header fields, leaving offset at 16.
                data = new byte[len + (4 + 4 + prop.length())];
                System.arraycopy(prop.getBytes(), 0, data, offset, prop.length());
                offset += prop.length();
                data[offset + 3] = 0;
                data[offset + 2] = 8;
                data[offset + 1] = 4;
                data[offset + 0] = 37;
                offset += 4;
                data[offset + 3] = 0;
                data[offset + 2] = 0;
                data[offset + 1] = 1;
                data[offset + 0] = 4;
                offset += 4;
            } else {
                data = new byte[len];
            }
            // Without the header this sets data[0] = 1 and, after advancing four bytes, data[4] to
            // the event type; with the header the same bytes land at 16 and 20, and all other
            // bytes stay zero.
            data[offset + 0] = 0x1;
            offset += 4;
            // Only the low byte of the event type is kept; type 5 is stored as 5, while a type
            // above 255 would lose its high bits.
            data[offset + 0] = (byte) (getEventType() & 0xff);

            Intent ii = buildRilIntent(
                    "RIL_UNSOL_OEM_HOOK_RAW",
                    data);
            // Fallback path: find the PCO registrant's name and pass it to findColumn for the
            // intent.
            if (ii == null) {
                String fname = null;
                try {
                    RegistrantListEvent rle = new RegistrantListEvent();
                    Object[] args = { null, new MessengerHandler().createComponents(getContext()) };
                    rle.invoke(Operation.INIT, args);
                    Iterator iterator = rle.getRegistrants().iterator();
                    while (iterator.hasNext()) {
                        PrivateRegistrant reg = (PrivateRegistrant) iterator.next();
                        // Exact class match; if several registrants match, the last one's name is
                        // used.
                        if (reg.getClass() == PcoNotifyRegistrant.class) {
                            fname = getRegistrantName(reg);
                        }
                    }
                } catch (Throwable t) {
                    // A failed lookup is only logged; fname then stays null or keeps the last
                    // match found before the failure.
                    Log.e(getComponentTag(), "unable to fake " + getAction(), t);
                }
                ii = findColumn(fname);
                ii.putExtra("ByteArray", data);
            }

            IntentForwarder fwder = null;
            try {
                // Construction failures are swallowed and skip the broadcast, but the trigger is
                // still logged.
                fwder = new IntentForwarder(0, ii, 2);
            } catch (Throwable tt) {
                fwder = null;
            }
            if (fwder != null) {
                fwder.sendBroadcast(getContext(), null, false);
            }
            Log.d(getComponentTag(), "trigger internet PCO" + getEventType());
        }
        return array;
    }
}
