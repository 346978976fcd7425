/*
 * Keeps one PhoneStateListener per subscription id reported by the LongArrayStatus monitor, plus a
 * default listener with no subscription, and waits until each has delivered a message. An
 * EnableEvent creates the registration once and runs applyMonitor, which lines the listener array
 * up with the monitor's ids and sends a ListenerEvent for each gap. createListener builds the
 * listener on that event, and handleMonitor starts it and stores it. Starting a listener arms a 5
 * s timer through TimerEvent; ReceiveEvent marks listeners as received, and newTask disarms the
 * timer once all have, which lets canFinish pass.
 */
package com.htc.telecomm.phonestate;

import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.pco2.TelecommClient;
import com.htc.telecomm.status.LongArrayStatus;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class PhoneStateModule extends ServiceBase {
    /**
     * Request types the module handles; they are returned only when not asked for monitor classes.
     */
    private static Class[] eventClasses = { EnableEvent.class, ListenerEvent.class, TimerEvent.class, ReceiveEvent.class };
    @Override
    public String describe() {
        return "TcScPhnStLsn";
    }

    @Override
    public Class[] getOptionalClasses(boolean forMonitor) {
        return forMonitor ? null : eventClasses;
    }

    @Override
    public void onResult(Object args, Object extra) {
        super.onResult(args, extra);

        // The shared references and the due time are created here rather than in a constructor, so
        // the other methods rely on onResult having run first; the due time starts at 0, meaning
        // no timer pending.
        defaultListener = new AtomicReference <SubscriptionListener> ();
        subListeners = new AtomicReference <SubscriptionListener[]> ();
        timerDueTime = new AtomicLong ();

        // register the subscription status monitor
        getOrCreateMonitor(LongArrayStatus.class, (ApiCall) null);
    }

    @Override
    public ServiceLink createScheduler() {

        // Without an owning TelecommClient there is no dispatcher and null is returned.
        TelecommClient daemonClient = (TelecommClient)getOwner();
        return daemonClient != null ? daemonClient.getAlternateDispatcher() : null;
    }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {

        // Only listener creation and timer scheduling happen here; the remaining work for each
        // type is done in postProcess.
        if (request instanceof ListenerEvent) createListener(request, info);
        else
        if (request instanceof TimerEvent) handleTimer(request, info);
        return true;
    }

    @Override // ServiceBase
    public boolean canFinish() {
        // A due time of 0 (no timer pending, or all listeners received) is below getElapsed(), so
        // finishing is allowed. Otherwise it waits until the 5 s window set by setListening has
        // passed.
        return timerDueTime.get() < getElapsed();
    }

    /**
     * Set by the first EnableEvent, and later EnableEvents leave it unchanged; its subId is the
     * event mask used for every listener.
     */
    volatile ListenerRegistration registration;
    private AtomicReference <SubscriptionListener> defaultListener;
    /**
     * Slot j holds the listener for the j-th id of the monitor values, or null when none is
     * started yet; handleMonitor relies on that alignment.
     */
    private AtomicReference <SubscriptionListener[]> subListeners;
    /**
     * Time by getElapsed() after which the wait for listener messages ends; 0 when no wait is
     * pending.
     */
    AtomicLong timerDueTime;
    private Handler timerHandler;

    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {

        // TimerEvent needs nothing here; every other handled type reports its run time in
        // info.elapsedMs, and other types report 0.
        long ms = 0L;
        if (request instanceof LongArrayStatus) ms = applyMonitor(request, info);
        else
        if (request instanceof EnableEvent) ms = enqueue(request, info);
        else
        if (request instanceof ListenerEvent) ms = handleMonitor(request, info);
        else
        if (request instanceof TimerEvent) ;
        else
        if (request instanceof ReceiveEvent) ms = handleReceive(request, info);
        info.elapsedMs = ms;

        return false;
    }

    @Override // ServiceBase
    public void onReset() {
        RequestInfo info = new RequestInfo(isDebug());
        info.logBuffer.append(" unload");

        // getAndSet(null) detaches each listener before it is stopped, so a later applyMonitor or
        // handleMonitor sees empty state and starts fresh ones.
        SubscriptionListener[] listeners = subListeners.getAndSet(null);
        if (listeners != null) {
            for (SubscriptionListener listener : listeners) {
                if (listener != null) listener.setListening(false, info);
            }
        }

        SubscriptionListener listener = defaultListener.getAndSet(null);
        if (listener != null) listener.setListening(false, info);
        super.onReset();
    }

    private long enqueue(ApiCall request, RequestInfo info) {
        long ms = getElapsed();

        // Only the first EnableEvent takes effect; its subId fixes the registration for all later
        // listeners.
        if (registration == null) {
            final int subId = ((EnableEvent)request).subId;
            info.logBuffer.append(" enable x").append(Integer.toHexString(subId));
            registration = new ListenerRegistration(this, subId);

            // start monitoring
            getOrCreateMonitor(LongArrayStatus.class, request);
            // Builds listeners for the ids the monitor already holds right away.
            applyMonitor(request, info);
        }
        // Elapsed time, reported as 0 when getElapsed() returned 0.
        return ms == 0L ? 0L : getElapsed() - ms;
    }

    /**
     * Returns the index of the first non-null listener whose subId matches by sameNumber, or null
     * when the array is null or holds no match.
     */
    private Integer indexOfListener(Long subId, SubscriptionListener[] array) {
        if (array != null) {
            int j = 0;
            while (j < array.length && (array[j] == null || !sameNumber(array[j].subId, subId))) j++;
            if (j < array.length) return j;
        }
        return null;
    }

    /**
     * Example: old array [A(1), B(2)] and monitor ids [2, 3] give image [B, null]; B's old slot is
     * cleared, a ListenerEvent is sent for id 3, and A, the only listener left in the old array,
     * is stopped.
     */
    private long applyMonitor(ApiCall request, RequestInfo info) {
        long ms = getElapsed();

        if (registration != null) {
            info.logBuffer.append(" update");

            LongArrayStatus event = (LongArrayStatus)findMonitor(LongArrayStatus.class);
            // The array is rebuilt only when the monitor reports a valid value; otherwise the
            // current listeners stay as they are.
            if (sameBoolean(event.isValid(), Boolean.TRUE)) {
                SubscriptionListener[] oldArray = subListeners.get();
                Long[] newSubIds = event.values;
                SubscriptionListener[] image;
                if (newSubIds != null && newSubIds.length > 0) {
                    image = new SubscriptionListener[newSubIds.length];
                    for (int j = 0; j < newSubIds.length; j++) {
                        if (newSubIds[j] != null) {
                            Integer j0 = indexOfListener(newSubIds[j], oldArray);
                            if (j0 != null) {
                                image[j] = oldArray[j0];
                                // Clearing the old slot keeps a reused listener out of the release
                                // loop below, and a repeated id finds no match and gets a new
                                // ListenerEvent instead of sharing the listener.
                                oldArray[j0] = null;
                            }
                            // The slot stays null until handleMonitor stores the listener made for
                            // this ListenerEvent.
                            if (image[j] == null) {
                                ListenerEvent listenerEvent = new ListenerEvent(request.getName());
                                listenerEvent.subId = newSubIds[j];
                                listenerEvent.timestamp = request.timestamp;
                                sendRequest(listenerEvent, null);
                            }
                        }
                    }
                } else image = null;
                // update
                subListeners.set(image);
                // release
                if (oldArray != null) {
                    // Only listeners not claimed above are left here; with no ids at all, that is
                    // every old one.
                    for (SubscriptionListener listener : oldArray) {
                        if (listener != null) listener.setListening(false, info);
                    }
                }
            }
            // default listener without a subscription
            if (defaultListener.get() == null) {
                // Requested on every update until a default listener is stored, so a failed start
                // is tried again on the next one.
                ListenerEvent listenerEvent = new ListenerEvent(request.getName());
                listenerEvent.subId = null;
                listenerEvent.timestamp = request.timestamp;
                sendRequest(listenerEvent, null);
            }
        }
        return ms == 0L ? 0L : getElapsed() - ms;
    }

    private void createListener(ApiCall request, RequestInfo info) {
        final ListenerEvent event = (ListenerEvent)request;
        try {
            // Building the listener binds and wraps it by reflection and may throw.
            event.listener = new SubscriptionListener(registration, event.subId);
        }
        catch(Throwable t) {
            // the listener stays unset and is skipped when monitoring
        }
    }

    private long handleMonitor(ApiCall request, RequestInfo info) {
        long ms = getElapsed();
        info.logBuffer.append(" monitor");

        final ListenerEvent event = (ListenerEvent)request;
        if (event.subId != null) {
            SubscriptionListener[] oldArray = subListeners.get();
            // A listener already stored for this id wins, and the repeated request is ignored.
            if (indexOfListener(event.subId, oldArray) == null) {
                LongArrayStatus monitor = (LongArrayStatus)findMonitor(LongArrayStatus.class);
                Long[] slots = monitor.values;
                if (slots != null && slots.length > 0) {
                    int j = 0;
                    while (j < slots.length && !sameNumber(slots[j], event.subId)) j++;
                    // The monitor's j-th id maps to slot j of the array applyMonitor built; an
                    // occupied slot is left alone, and the listener is stored only if setListening
                    // reports success.
                    if (j < slots.length && oldArray[j] == null) {
                        try {
                            if (event.listener.setListening(true, info))
                                oldArray[j] = event.listener;
                        }
                        catch(Throwable t1) {
                            // A failed start leaves the slot empty, so the next applyMonitor sends
                            // a new ListenerEvent for it.
                            info.error = t1;
                        }
                    }
                }
            }
        }
        else {
            // default listener without a subscription
            if (defaultListener.get() == null) {
                try {
                    if (event.listener.setListening(true, info))
                        defaultListener.set(event.listener);
                }
                catch(Throwable t1) {
                    info.error = t1;
                }
            }
        }
        return ms == 0L ? 0L : getElapsed() - ms;
    }

    private void handleTimer(ApiCall request, RequestInfo info) {
        // The expiry handler is created on first use and bound to the looper of the thread
        // handling this request.
        if (timerHandler == null) timerHandler = new ExpiryHandler(PhoneStateModule.this);
        // Any pending expiry is dropped first, so at most one is queued and an unarmed event
        // simply cancels it.
        timerHandler.removeMessages(0);

        final TimerEvent event = (TimerEvent)request;
        if (event.armed) {
            // Example: a due time of 17000 handled at elapsed 16500 schedules the expiry in 500
            // ms; a due time already passed schedules nothing.
            final long ms = (event.timestamp - getElapsed());
            info.logBuffer.append(" timer wait ").append(ms);

            if (ms > 0L) timerHandler.sendEmptyMessageDelayed(0, ms);
        }
        else info.logBuffer.append(" timer stop");
    }

    private void newTask() {
        // Acts only while a wait is pending; the default listener, when present, and every stored
        // subscription listener must have received.
        if (timerDueTime.get() != 0L) {
            boolean b = true;
            SubscriptionListener listener = defaultListener.get();
            // default
            if (listener != null) b = listener.received;
            // subscription listeners
            if (b) {
                SubscriptionListener[] array = subListeners.get();
                if (array != null) for (SubscriptionListener l : array)
                if (l != null) {
                    b = b && l.received;
                }
            }
            // every listener has received: stop the timer
            if (b) {
                // Clearing the due time first lets canFinish pass right away, before the
                // TimerEvent cancels the expiry message.
                timerDueTime.set(0L);
                final TimerEvent event = new TimerEvent(describe() + "Tmr");
                event.armed = false;
                sendRequest(event, null);
            }
        }
    }

    private long handleReceive(ApiCall request, RequestInfo info) {
        long ms = getElapsed();

        final ReceiveEvent event = (ReceiveEvent)request;
        info.logBuffer.append(" receive ");
        if (event.subId != null) {
            SubscriptionListener[] array = subListeners.get();
            // A ReceiveEvent whose id no longer has a stored listener, for example after the array
            // was rebuilt, is only logged as dropped.
            Integer index = indexOfListener(event.subId, array);
            if (index != null) {
                appendNumber(info.logBuffer, index);
                info.logBuffer.append('(');
                appendNumber(info.logBuffer, event.subId);
                info.logBuffer.append(')');
                array[index].received = true;
                newTask();
            }
            else {
                info.logBuffer.append("drop ");
                appendNumber(info.logBuffer, event.subId);
            }
        }
        else {
            SubscriptionListener listener = defaultListener.get();
            if (listener != null) {
                appendNumber(info.logBuffer, (Integer) null);
                listener.received = true;
                newTask();
            }
            else info.logBuffer.append("drop");
        }

        return ms == 0L ? 0L : getElapsed() - ms;
    }
}
