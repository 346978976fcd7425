/*
 * PhoneStateListener bound to one subscription for a shared SvcpPhoneState. startListening binds
 * it and registers for service-state updates, and stopListening unregisters it. Each service-state
 * change is wrapped in an RqojPhoneServiceStateListenerCallback and posted back for
 * PhoneStateQueryTask. Both methods return any failure instead of throwing, and they mark the
 * optional buffer with 't' for a missing TelephonyManager, 's' when binding failed, or 'x' when
 * listen threw.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.htc.apputil.ReflectionHelper;

class ServiceStateListener extends PhoneStateListener {


    final SvcpPhoneState phoneState;
    private int sdkLevel;
    /**
     * A null or 0 subId leaves the listener unbound, so it listens on the default subscription.
     */
    Long subId;

    ServiceStateListener(SvcpPhoneState state, int sdk, Long sub) {
        super();
        phoneState = state;
        sdkLevel = sdk;
        subId = sub;
    }

    final Throwable startListening(TelephonyManager tm, StringBuilder buf) {
        Throwable err = null;
        if (buf != null) {
            SvcpPhoneState.appendSubscription(buf, this.subId);
        }
        if (tm != null) {
            // Binding writes mSubId by reflection: on SDK 22 and higher as an Integer, otherwise
            // or on failure on SDK 21 and higher as a Long. For example, SDK 23 with subId 2
            // stores Integer 2, SDK 21 stores Long 2, and SDK 19 fails with "sdk19".
            if ((this.subId == null || this.subId == 0)) {

            } else {
                Boolean unsupported = Boolean.valueOf(true);
                ReflectionHelper helper = new ReflectionHelper(null, null);
                if (sdkLevel >= 22) {
                    try {
                        helper.setFieldValue("android.telephony.PhoneStateListener", "mSubId", this, Integer.valueOf(this.subId.intValue()));
                        unsupported = Boolean.valueOf(false);
                    } catch (Throwable ignored) {
                        unsupported = Boolean.valueOf(true);
                        err = ignored;
                    }
                }
                if (unsupported.booleanValue() && sdkLevel >= 21) {
                    try {
                        helper.setFieldValue("android.telephony.PhoneStateListener", "mSubId", this, this.subId);
                        unsupported = Boolean.valueOf(false);
                        // A successful Long fallback clears the error left by a failed Integer
                        // attempt.
                        err = null;
                    } catch (Throwable ignored) {

                        unsupported = Boolean.valueOf(true);
                        err = ignored;
                    }
                }
                if (unsupported.booleanValue()) {

                    err = new UnsupportedOperationException(new StringBuilder().append("sdk").append(sdkLevel).toString());
                }
            }
            if (err == null) {
                try {

                    // Flag 1 is LISTEN_SERVICE_STATE; registration is attempted only when binding
                    // succeeded or was not needed.
                    tm.listen(this, 1);
                } catch (Throwable th) {
                    err = th;
                    if (buf != null) {
                        buf.append('x');
                    }
                }
            } else if (buf != null) {
                buf.append('s');
            }
        } else {
            if (buf != null) {
                buf.append('t');
            }
            err = new IllegalStateException("tm");
        }
        return err;
    }

    final Throwable stopListening(TelephonyManager tm, StringBuilder buf) {
        Throwable err = null;
        if (buf != null) {
            SvcpPhoneState.appendSubscription(buf, this.subId);
        }
        if (tm != null) {
            try {
                // Flag 0 is LISTEN_NONE, which removes every registration of this listener.
                tm.listen(this, 0);
            } catch (Throwable th) {
                err = th;
                if (buf != null) {
                    buf.append('x');
                }
            }
        } else if (buf != null) {
            buf.append('t');
        }
        return err;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // The call time is captured here so PhoneStateQueryTask can report how long the callback
        // waited before being processed.
        long sentAt = SystemClock.elapsedRealtime();
        RqojPhoneServiceStateListenerCallback request = new RqojPhoneServiceStateListenerCallback(phoneState, "Callback");
        request.calledAt = Long.valueOf(sentAt);
        request.subId = subId;
        request.serviceState = serviceState;
        phoneState.postCallback(request, "Callback fail to process");
    }
}
