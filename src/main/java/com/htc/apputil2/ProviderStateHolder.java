package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A command queued to the worker with its target, time and state. A deferred holder starts at
 * flag 2, which the worker moves to 1 when it parks it and RequestHandler to 0.
 */
class ProviderStateHolder extends QueueNode {

    AtomicReference avRef;
    AtomicReference atRef;
    AtomicInteger stateRef;
    AtomicLong timestampRef;
    AtomicInteger flagsRef;

    ProviderStateHolder(ApiCall c, RequestTarget t, long timestamp, boolean deferred) {
        super();
        avRef = new AtomicReference(c);
        atRef = new AtomicReference(t);
        stateRef = new AtomicInteger();
        timestampRef = new AtomicLong(timestamp);
        flagsRef = new AtomicInteger(deferred ? 2 : 0);
    }

    @Override
    public QueueNode orSelf(QueueNode node) {
        ProviderStateHolder h = (ProviderStateHolder)node;
        if (h == null) {
            h = new ProviderStateHolder(null, null, 0L, false);
        }
        h.avRef.set(avRef.get());
        h.atRef.set(atRef.get());
        h.stateRef.set(stateRef.get());
        h.timestampRef.set(timestampRef.get());
        h.flagsRef.set(flagsRef.get());
        return super.orSelf(h);
    }
}
