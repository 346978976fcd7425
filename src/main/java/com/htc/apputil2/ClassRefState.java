package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Carries a class to the worker: the class whose round ends, or null for a plain probe.
 */
class ClassRefState extends QueueNode {

    AtomicReference classRef;

    ClassRefState(Class cls) {
        super();
        classRef = new AtomicReference(cls);
    }

    @Override
    public QueueNode orSelf(QueueNode node) {
        ClassRefState c = (ClassRefState)node;
        if (c == null) {
            c = new ClassRefState((Class)classRef.get());
        } else {
            c.classRef.set(classRef.get());
        }
        return super.orSelf(c);
    }
}
