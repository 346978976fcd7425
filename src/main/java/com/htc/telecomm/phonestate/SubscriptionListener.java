/*
 * A PhoneStateListener bound to one subscription id, or to none for the default listener, whose
 * internal handler is replaced by a MessageForwardHandler so the module sees each message it gets.
 * The constructor does the binding by reflection and throws on any failure. setListening registers
 * or unregisters it with TelephonyManager, and each successful start pushes the module's due time
 * 5 s ahead. The module sets received when a matching message arrives.
 */
package com.htc.telecomm.phonestate;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;

class SubscriptionListener extends PhoneStateListener {

    Long subId;
    private ListenerRegistration registration;
    final boolean setListening(boolean on, RequestInfo info) {

        info.logBuffer.append(on ? " on[" : " off[");
        ServiceBase.appendNumber(info.logBuffer, subId);
        info.logBuffer.append(']');
        boolean b = true;
        try {
            TelephonyManager service = (TelephonyManager) registration.owner.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // registration.subId is passed as the events to listen for; LISTEN_NONE stops all of
            // them.
            service.listen(this, on ? registration.subId : PhoneStateListener.LISTEN_NONE);
        }
        catch(Throwable t) {
            // Any failure is reported through false and info.error rather than thrown.
            b = false;

            info.error = t;
        }
        // Each start restarts the wait: at elapsed 12000 the due time becomes 17000, stored for
        // canFinish and sent as an armed TimerEvent.
        if (b && on) {
            // refresh the due time
            final long dueTime = registration.owner.getElapsed() + 5000L;
            ((PhoneStateModule) registration.owner).timerDueTime
                .set(dueTime);
            // set timer
            final TimerEvent event = new TimerEvent(registration.owner.describe() + "Tmr");
            event.armed = true;
            event.timestamp = dueTime;
            registration.owner.sendRequest(event, null);
        }
        return b;
    }
    /**
     * Set by the module's handleReceive when a message for this listener arrives.
     */
    boolean received;

    /**
     * Casting to a type parameter that the call site infers as RuntimeException lets a checked
     * Throwable leave the constructor without a throws clause; the return type lets callers write
     * throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    SubscriptionListener(ListenerRegistration registration, Long id) {

        try {
            this.registration = registration;
            this.subId = id;
            // bind the subscription id, first as int, then as Long
            boolean retry = this.subId != null;
            Throwable t1 = null;
            // From level 21 the field is written as an int; if that fails and the level is 22 or
            // more, it is tried again as a Long, and only the last error is kept.
            if (retry && this.registration.sdkVersion >= 21) {
                try {
                    ReflectionUtil.setStaticFieldValue(this.registration
                        .listenerClass, "mSubId", this, this.subId.intValue());
                    retry = false;
                }
                catch(Throwable t) {
                    t1 = t;
                }
            }
            if (retry && this.registration.sdkVersion >= 22) {
                try {
                    ReflectionUtil.setStaticFieldValue(this.registration
                        .listenerClass, "mSubId", this, this.subId);
                    retry = false;
                }
                catch(Throwable t) {
                    t1 = t;
                }
            }
            // With the id still unbound, the last error is thrown, or an
            // UnsupportedOperationException naming the level when no attempt was made.
            if (retry) throw t1 != null ? t1
                : new UnsupportedOperationException("sdk"
                    + this.registration.sdkVersion);

            // wrap the listener's handler to observe its messages
            Handler h0 = null;
            Throwable t2 = null;
            try {
                h0 = (Handler)ReflectionUtil.getStaticFieldValue(this.registration
                    .listenerClass, "mHandler", this);
            }
            catch(Throwable t) {
                t2 = t;
            }

            // The original handler keeps receiving every message through the wrapper; a missing
            // handler with no error is treated as unsupported.
            if (h0 != null) {
                MessageForwardHandler hX = new MessageForwardHandler(h0, this.subId
                    , this.registration.owner);
                try {
                    ReflectionUtil.setStaticFieldValue(this.registration
                        .listenerClass, "mHandler", this, hX);
                }
                catch(Throwable t) {
                    t2 = t;
                }
            }
            else if (t2 == null) t2 = new UnsupportedOperationException("sdk"
                + this.registration.sdkVersion);

            if (t2 != null) throw t2;
        }
        catch(Throwable t) {
            // All failures leave as unchecked exceptions, so createListener's catch is where they
            // end.
            throw rethrowUnchecked(t);
        }
    }
}
