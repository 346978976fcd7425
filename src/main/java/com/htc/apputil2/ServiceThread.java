/*
 * Extends the backoff thread with two lock-free singly linked lists, one of links and one of chain
 * nodes, each behind a fixed root. Appending swaps the tail by compare-and-set and then links the
 * old tail forward, and walks start after the root. runLinks and drainLinks do nothing and return
 * false unless called on this thread itself.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

public class ServiceThread extends BackoffThread {
    
    private AtomicReference linkRef;
    private AtomicReference nodeRef;
    private ChainNode rootNode;
    private ServiceLink rootLink;

    public ServiceThread(Integer priority, long[] schedule, AtomicReference errorRef, String alias) {
        super(priority, schedule, errorRef, alias);
        initLinks();
    }

    public boolean enqueueLink(ServiceLink link) {
        return addLink(link);
    }

    public boolean runLinks() {
        return invokeLinks();
    }

    public boolean drainLinks() {
        return drainAllLinks();
    }
    
    public TimerListener createNode(Integer priority, String alias) {
        return appendNode(priority, alias);
    }

    public TimerListener nodeAt(int index) {
        return findNode(index);
    }

    private void initLinks() {

        rootLink = new ServiceLink(this.getThreadName());
        rootLink.ownerRef.set(this);
        linkRef = new AtomicReference();
        this.linkRef.set(this.rootLink);

        rootNode = new ChainNode(null, this.getThreadName());
        rootNode.owner.set(this);
        nodeRef = new AtomicReference();
        this.nodeRef.set(this.rootNode);
    }

    private boolean addLink(ServiceLink l) {

        // A link joins at most one thread: it is added only while it has no owner, so a second
        // add, here or on another thread, returns false.
        boolean ret = l.ownerRef.compareAndSet(null, this);

        if (ret) {
            ServiceLink p;

            // Claiming the tail first gives concurrent appenders distinct predecessors.
            do {
                p = (ServiceLink)linkRef.get();
            } while (!linkRef.compareAndSet(p, l));

            // Until this set runs, a walk from the root can stop before the new link.
            p.nextRef.set(l);
            
        }

        return ret;
    }

    private boolean invokeLinks() {

        boolean ret = false;
        Throwable error = null;

        if (Thread.currentThread() == this) {

            ServiceLink l = (ServiceLink)rootLink.nextRef.get();

            // Returns true at the first blocking link; links with another owner are skipped.
            while ((!ret) && (l != null)) {

                if (l.ownerRef.get() == this) {

                    error = null;

                    try {
                        ret = l.isBlocking();
                    } catch (Throwable t5) {
                        error = t5;
                    }

                    if (error != null) {

                        // An exception from isBlocking goes to onError, whose own exceptions are
                        // dropped, and the walk goes on.
                        try {
                            l.onError(error);
                        } catch (Throwable t) {
                        }

                    }
                }

                l = (ServiceLink)l.nextRef.get();

            }
            
        }

        return ret;
    }    

    private boolean drainAllLinks() {

        boolean ret = false;

        if (Thread.currentThread() == this) {

            ServiceLink l = (ServiceLink)rootLink.nextRef.get();

            // Returns true at the first link whose isDone is true; exceptions thrown here are not
            // caught.
            while ((!ret) && (l != null)) {
                ret = l.isDone();
                l = (ServiceLink)l.nextRef.get();
            }
            
        }

        return ret;
    }
    
    private TimerListener appendNode(Integer priority, String alias) {

        ChainNode node;
        ChainNode p;

        node = new ChainNode(priority, alias);
        node.attach(this);

        do {
            p = (ChainNode)nodeRef.get();
        } while (!nodeRef.compareAndSet(p, node));

        p.nextRef.set(node);

        return node;
    }

    private TimerListener findNode(int offset) {

        int x = 0;
        ChainNode node = null;

        if (offset >= 0) {

            x = 0;
            node = (ChainNode)rootNode.nextRef.get();

            // Index 0 is the first node after the root; a negative or too large index gives null.
            while ((node != null) && (x < offset)) {
                node = (ChainNode)node.nextRef.get();
                x++;
            }

        }

        return node;
    }
    
}
