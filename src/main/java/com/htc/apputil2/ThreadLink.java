/*
 * A list element with a next reference, an owner thread and a tag; notifyOwner releases one permit
 * on the owner and does nothing while the element is unowned.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

class ThreadLink {

    protected AtomicReference nextRef;
    protected AtomicReference ownerRef;
    
    protected String tag;

    ThreadLink(String alias) {
        
        tag = alias;
        ownerRef = new AtomicReference();
        nextRef = new AtomicReference();
    }

    void notifyOwner() {

        ServiceThread t = (ServiceThread)ownerRef.get();

        if (t != null) {
            t.releasePermit();
        }
    }
    
}
