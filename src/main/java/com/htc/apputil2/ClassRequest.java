/*
 * A queued node that pairs a component class with its target; WorkerThread records these pairs in
 * its lookup arrays.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

class ClassRequest extends QueueNode {

    AtomicReference classRef;
    AtomicReference targetRef;

    ClassRequest(Class cls, RequestTarget t) {
        super();
        classRef = new AtomicReference(cls);
        targetRef = new AtomicReference(t);
    }

    /**
     * Copies both fields into the given node, or into a new one when it is null, before the
     * superclass handles it.
     */
    @Override
    public QueueNode orSelf(QueueNode node) {
        ClassRequest c = (ClassRequest)node;
        if (c == null) {
            c = new ClassRequest((Class)classRef.get(), (RequestTarget)targetRef.get());
        } else { 
            c.classRef.set(classRef.get());
            c.targetRef.set(targetRef.get());
        }
        return super.orSelf(c);
    }
}
