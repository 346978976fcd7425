/*
 * A NonBlockingQueue that, after each insert, releases a permit on the backoff thread and fires
 * the service link, skipping whichever of the two is null.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

public class TimerListener extends NonBlockingQueue {

    public TimerListener(Integer size, BackoffThread listener, String debugName) {
        super(size, debugName);
        initListeners(listener, null);
    }

    public TimerListener(Integer size, ServiceLink listener, String debugName) {
        super(size, debugName);
        initListeners(null, listener);
    }

    /**
     * Atomic holders let setBackoffThread swap the listener while afterInsert reads it, possibly
     * on another thread; either holder may contain null.
     */
    private AtomicReference backoffRef;
    private AtomicReference serviceLinkRef;

    @SuppressWarnings("unchecked")
    public void setBackoffThread(BackoffThread listener) {
        backoffRef.set(listener);
    }

    private void initListeners(BackoffThread backoffThread, ServiceLink serviceLink) {
        this.backoffRef = new AtomicReference<BackoffThread>(backoffThread);
        this.serviceLinkRef = new AtomicReference<ServiceLink>(serviceLink);
    }

    @Override
    public void afterInsert(long time) {
        final BackoffThread bt = (BackoffThread) backoffRef.get();
        if (bt != null) {
            bt.releasePermit();
        }
        final ServiceLink bs = (ServiceLink) serviceLinkRef.get();
        if (bs != null) {
            bs.fire();
        }
    }
}
