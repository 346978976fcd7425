/*
 * A chain node that holds its owning ServiceThread and its next node; attach records the thread as
 * both the owner and the backoff thread.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

class ChainNode extends TimerListener {

    AtomicReference owner;
    protected AtomicReference nextRef;

    ChainNode(Integer priority, String alias) {

        super(priority, (BackoffThread)null, alias);
        
        owner = new AtomicReference();
        nextRef = new AtomicReference();
    }

    void attach(ServiceThread t) {
        owner.set(t);
        super.setBackoffThread(t);
    }
    
}
