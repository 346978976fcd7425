/*
 * Works through request nodes for a ComponentHostService and passes ready ones to a RequestHandler
 * on the constructing thread's Looper. Each attempt runs the links first, then takes one node from
 * its chain, then one Runnable from the component nodes. ClassRequest nodes register a target for
 * a class, ProviderStateHolder nodes get a target resolved from their command state, and
 * ClassRefState probes arm a round report. onAttemptBegin re-offers deferred nodes and, once none
 * are waiting, sends that report with the pendingCount reached.
 */
package com.htc.apputil2;

import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class WorkerThread extends ServiceThread {
        
    private RequestHandler handler;

    /**
     * Parallel arrays filled by ClassRequest nodes, in which the target at index i serves the
     * class at index i; both start null.
     */
    private Class argTypes[];
    private RequestTarget argTargets[];

    /**
     * Built once, with the shared component at index 0 and manager.components after it; used only
     * for states 5 and 6.
     */
    private Class cachedTypes[];
    private RequestTarget cachedTargets[];

    private AtomicReference resultClass;
    /**
     * Set by a probe, and cleared by each ProviderStateHolder and by a sent report, so a round is
     * reported only if no request came after its probe.
     */
    private AtomicBoolean ready;
    /**
     * Raised for each blocking link and each chain node taken; RequestHandler compares it with the
     * value carried by a round report.
     */
    AtomicInteger pendingCount;
    private volatile ComponentHostService manager;
    private TimerListener chain;
    private LinkedList queue;
    /**
     * The first target resolved since the last report; RequestHandler hands it to stopIfIdle.
     */
    AtomicReference target;

    WorkerThread(ComponentHostService ref, String name) {

        super(3, null, null, name);

        manager = ref;

        chain = new TimerListener(null, this, name);

        queue = new LinkedList();

        target = new AtomicReference();

        ready = new AtomicBoolean();

        resultClass = new AtomicReference();

        pendingCount = new AtomicInteger();
        
        // RequestHandler uses Handler's no-argument constructor, which binds to the calling
        // thread's Looper, so this constructor needs a thread that has one.
        handler = new RequestHandler(ref);

        // The first message hands this worker to the handler, which needs it before any request or
        // probe arrives.
        handler.sendMessage(handler.obtainMessage(0, this));

    }

    final Looper handlerLooper() {
        return handler.getLooper();
    }

    Throwable dispatchToChain(QueueNode node) {
        return chain.offer(node);
    }

    @Override
    public boolean shouldRetry() {

        boolean run;

        run = runLinks();

        if (run) {
            pendingCount.set(pendingCount.get() + 1);
        } else {
            QueueNode node = chain.poll();
            if (node != null) {
                pendingCount.set(pendingCount.get() + 1);
                run = true;
                // Only nodes reported ready go to the handler; the others were handled here or
                // deferred.
                if (handleRequest(node)) {
                    handler.sendMessage(handler.obtainMessage(0, node));
                } 
            } else {
                // Then one task from the components' queues (ServiceBase.createNode), in order.
                for (int i = 0; !run && (nodeAt(i) != null); i++) {
                    node = nodeAt(i).poll();
                    // The loop stops after the first Runnable runs, and running one does not raise
                    // pendingCount.
                    if (node instanceof Runnable) {
                        ((Runnable)node).run();
                        run = true;
                    }
                }
            }
        }

        return run;
    }

    private boolean handleRequest(QueueNode node) {

        boolean ready = false;

        if (node instanceof ProviderStateHolder) {

            ProviderStateHolder holder = (ProviderStateHolder)node;

            if ((holder.avRef.get() != null) && (holder.avRef.get() instanceof ApiCall)) {

                int state = manager.classifyCommand((ApiCall)holder.avRef.get());

                switch(state) {

                    case 3:
                    case 4:

                        this.target.compareAndSet(null, manager.session.sharedComponent);

                        ready = true;

                        break;

                    case 1:
                    case 2:

                        Object o = holder.atRef.get();

                        RequestTarget r;

                        // A target already on the holder wins; otherwise the call's class is
                        // looked up in the registered arrays.
                        this.target.compareAndSet(null, (RequestTarget)o);

                        if (o == null) {
                            int i = ServiceRequest.indexOfClass(((ApiCall)holder.avRef.get()).getClass(), 
                                                                           argTypes);

                            if (i >= 0) {
                                r = argTargets[i];
                                this.target.compareAndSet(null, r);
                                // A registered class with a null target makes the call its own
                                // fallback: parent is itself and status is 6, so getFallback
                                // answers the call itself.
                                if (r == null) {
                                    ((ApiCall)holder.avRef.get()).parent = 
                                                               (ApiCall)holder.avRef.get();
                                    ((ApiCall)holder.avRef.get()).status = 6;
                                } else {
                                    holder.atRef.set(r);
                                }
                            }
                        }

                        ready = true;

                        break;

                    case 5:
                    case 6:

                        // States 5 and 6 resolve the target from the parent call's targetClass
                        // rather than from the call's own class.
                        ApiCall call = ((ApiCall)holder.avRef.get()).parent;

                        if (call != null) {

                            Object o2 = holder.atRef.get();

                            if (o2 != null) {
                                ready = true;
                            } else {

                                // Never rebuilt; e.g. two components give length 3 (shared
                                // component, component 0, component 1), and a null component
                                // leaves a null slot.
                                if ((cachedTypes == null) && (manager.components != null)) {
                                    int t1;

                                    t1 = manager.components.size() + 1;

                                    cachedTypes = new Class[t1];
                                    cachedTargets = new RequestTarget[t1];

                                    cachedTypes[0] = manager.session.sharedComponent.getClass();
                                    cachedTargets[0] = manager.session.sharedComponent;

                                    RequestTarget tA;

                                    for (int x1=1; x1<t1; x1++) {
                                        tA = (RequestTarget)manager.components.get(x1 - 1);
                                        if (tA != null) {
                                            cachedTypes[x1] = tA.getClass();
                                            cachedTargets[x1] = tA;
                                        }
                                    }

                                }

                                int i = ServiceRequest.indexOfClass(call.targetClass, cachedTypes);

                                if (i >= 0) {

                                    o = cachedTargets[i];

                                    target.compareAndSet(null, (RequestTarget)o);

                                    if (o != null) {
                                        ready = true;
                                        holder.atRef.set(o);
                                    }
                                }

                                if ((!ready) && ComponentHostService.isTraceEnabled()) {
                                    String s = String.valueOf(call);
                                    Log.i(manager.logTag, "unable to send response to external: " + s);
                                }

                            }
                        } else {
                            String s = String.valueOf(holder.avRef.get());
                            Log.d(manager.logTag, "unable to send response for: " + s);
                        }

                        break;

                    default:

                        ready = true;

                        break;

                }

                holder.stateRef.set(state);

            } else {
                ready = true;
            }

            // A holder with flags 2 is deferred once: its flags become 1 and it waits in the queue
            // until onAttemptBegin offers it again. On that pass it is sent on, and RequestHandler
            // holds it until a probe returns.
            if (ready && holder.flagsRef.compareAndSet(2, 1)) {
                queue.add(node);
                ready = false;
            }

            // Any request cancels an armed round report until the next probe arrives.
            this.ready.set(false);

        } else if (node instanceof ClassRequest) {
            ClassRequest r = (ClassRequest)node;
            Class c = (Class)r.classRef.get();
            // A known class has its target replaced in place, and a new one is appended; e.g. two
            // entries become three, with the new pair at index 2.
            int i = ServiceRequest.indexOfClass(c, argTypes);
            if (i >= 0) {
                if (argTargets[i] != r.targetRef.get()) {
                    argTypes[i] = c;
                    argTargets[i] = (RequestTarget)r.targetRef.get();
                }
            } else {
                                
                int l = 0;
                Class types[] = null;
                RequestTarget targets[] = null;

                if (argTypes == null) {
                    l = 0;
                } else {
                    l = argTypes.length;
                    types = argTypes;
                    targets = argTargets;
                }

                argTypes = new Class[l + 1];
                argTargets = new RequestTarget[l + 1];

                if (types != null) {
                    System.arraycopy(types, 0, argTypes, 0, l);
                    System.arraycopy(targets, 0, argTargets, 0, l);
                }

                argTypes[l] = c;
                argTargets[l] = (RequestTarget)r.targetRef.get();

            }
                
        } else if (node instanceof ClassRefState) {

            // A probe records its class, if it has one, as resultClass and arms the round report
            // instead of going to the handler.
            Class c = (Class)((ClassRefState)node).classRef.get();

            if (c != null) {
                resultClass.set(c);
            }

            this.ready.set(true);
            
        } else {
            if (ComponentHostService.isTraceEnabled()) {
                String s = String.valueOf(node);
                Log.d(manager.logTag, "unexpected request: " + s);
            }
            ready = true;
        }

        return ready;
    }

    @Override
    public void onAttemptBegin() {

        if (!drainLinks()) {
            if (queue.size() > 0) {
                // One deferred node per attempt goes back to the chain, and round reports wait
                // until none remain.
                chain.offer((QueueNode)queue.removeFirst());
            } else if (ready.compareAndSet(true, false)) {
                target.set(null);
                // arg2 carries pendingCount and obj carries a probe with the last recorded class;
                // RequestHandler weighs arg2 against its retryCount to send another probe or call
                // stopIfIdle.
                handler.sendMessage(handler.obtainMessage(0, 0, 
                                                          pendingCount.get(), 
                                                          new ClassRefState(
                                                         (Class)resultClass.get())));
            }
        }
    }
}
