package com.htc.apputil2;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Uses the looper of the thread that constructs it. The first message must carry the WorkerThread,
 * because the later branches rely on worker.
 */
class RequestHandler extends Handler {
    private int retryCount;
    private ComponentHostService manager;
    private LinkedList pending;
    private WorkerThread worker;

    RequestHandler(ComponentHostService ref) {

        super();
        manager = ref;

        pending = new LinkedList();

    }

    public final void handleMessage(Message msg) {

        if (msg.obj instanceof WorkerThread) {
            worker = (WorkerThread)msg.obj;
            worker.requestRunState(true);
        } else if (msg.obj instanceof ProviderStateHolder) {
            ProviderStateHolder holder = (ProviderStateHolder)msg.obj;
            // Flag 1 marks a holder the worker held back. It waits in pending while a
            // ClassRefState goes to the worker chain. Any other holder is sent at once.
            if (holder.flagsRef.compareAndSet(1, 0)) {
                pending.add(holder);
                worker.dispatchToChain(new ClassRefState(null));
            } else {
                manager.dispatchCommand(holder.timestampRef.get(), holder.avRef.get(), 
                          holder.stateRef.get(), (RequestTarget)holder.atRef.get());
                // A dispatch may hand a component work, so the next round sends a new probe.
                retryCount = -1;
            }
        } else if (msg.obj instanceof ClassRefState) {
            if (pending.size() > 0) {
                ProviderStateHolder holder = (ProviderStateHolder)pending.removeFirst();
                manager.dispatchCommand(holder.timestampRef.get(), holder.avRef.get(), 
                          holder.stateRef.get(), (RequestTarget)holder.atRef.get());
                retryCount = -1;
                // Posts the same state again, so each pending holder goes out in a message of its
                // own.
                sendMessage(obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj));
            } else if ((worker == null)
                    || ((msg.arg2 == retryCount) && (worker.pendingCount.get() == retryCount))) {
                manager.stopIfIdle(worker == null ? new AtomicReference() : worker.target, null,
                        ((ClassRefState)msg.obj).classRef.get());
            } else if (msg.arg2 >= retryCount) {
                // arg2 holds the worker's pendingCount when its round ended. Another probe is sent
                // when the worker took more than the last probe; the round finishes when the probe
                // was all it took, then and now. A round that ended before the probe was taken
                // counts less and waits for the probe's own round.
                retryCount = worker.pendingCount.get() + 1;
                worker.dispatchToChain(new ClassRefState(null));
            }
        }

    }
    
}
