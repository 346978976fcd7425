/*
 * Runs submitted work requests on a pool of background HandlerThreads, or forwards them as agent
 * requests to a master manager, while all bookkeeping runs on this Handler's looper. A request
 * moves from waiting (just submitted) to pending (ordered) to running (handed to a thread or the
 * master). Each move is driven by a numbered step message posted to this handler. The queues and
 * thread lists are shared state guarded by lock. Workers report back with MSG_STEP5_FREE_TH, which
 * recycles or quits the thread, ends the request through onFinished and onRequestDone, and posts
 * MSG_STEP2_PUSH_TODO so more pending work is dispatched.
 */
package com.htc.apputil;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;

public class RequestThreadManager extends Handler {
    /**
     * Step codes handled by handleMessage: 1 dispatches and trims idle threads after a limit
     * change, 2 moves waiting requests into pending and dispatches, 3 ends dropped requests, 4
     * drops everything for shutdown, and 5 processes a worker's completion.
     */
    static final int MSG_STEP1_TRY_SEND = 1;
    static final int MSG_STEP2_PUSH_TODO = 2;
    static final int MSG_STEP3_PULSE = 3;
    static final int MSG_STEP4_TERMINATE = 4;
    static final int MSG_STEP5_FREE_TH = 5;
    /**
     * Sent to a worker thread's own handler with an Object[] of the slot and the log tag;
     * handleMessage here has no case for it.
     */
    static final int MSG_RUN_ON_THREAD = 100;

    /**
     * Guards every queue, both thread lists, the id counters, draining and maxThreads; each
     * mutation in handleMessage and in the public entry points happens inside it.
     */
    private Object lock;
    /**
     * Requests just submitted and not yet ordered; MSG_STEP2_PUSH_TODO drains them into pending.
     */
    private LinkedList waiting;
    /**
     * Requests already ordered by accept or addToQueue and waiting for capacity; dispatch pops
     * them from the head.
     */
    private LinkedList pending;
    /**
     * Next id to try. Ids start at 1, wrap back to 1 after overflow, and skip values still held by
     * a queued or running request.
     */
    private int nextRequestId;
    /**
     * Set by shutdown and cleared by the next successful submit; while set, a thread that finishes
     * is quit instead of kept idle.
     */
    private boolean draining;
    /**
     * Released outside the lock whenever a request is queued, ended or removed, so an observer can
     * re-check state; may be null.
     */
    private Releasable notifier;
    /**
     * When non-null, requests do not run on this manager's threads; instead they are wrapped in
     * ThreadedWorkRequest agents and submitted to this manager, whose looper is shared.
     */
    private RequestThreadManager master;
    /**
     * Requests handed out: the original request when own threads are used, or its agent when a
     * master is used.
     */
    private LinkedList running;
    /**
     * Applied as worker thread priority and copied into each agent's priority2; null is read as 1
     * through unboxOrDefault.
     */
    private Integer priority;
    /**
     * Started HandlerThreads holding no request; one is reused before any new thread is created.
     */
    private LinkedList idleThreads;
    /**
     * Slots currently executing a request; searched by request id in findBusyIndex.
     */
    private LinkedList busyThreads;
    /**
     * Next thread index to try; indexes only name threads and log entries.
     */
    private int nextThreadId;
    private String tag;
    /**
     * Cap on concurrent threads, or on agents in flight when a master is set; null means no cap.
     * It starts at 1.
     */
    private Integer maxThreads;
    
    
    /**
     * Binds to the calling thread's looper through Handler's no-argument constructor, which needs
     * that thread to have a Looper.
     */
    public RequestThreadManager(Releasable notifier, String debugTag) {
        setTag(debugTag);
        if (isDebug()) Log.d(tag, "[DEV] created in calling thread");
        init(null, notifier);
    }
    /**
     * A null looper falls back to the calling thread's looper; all step messages are then handled
     * on that looper.
     */
    public RequestThreadManager(Looper looper, Releasable notifier, String debugTag) {
        super((looper != null) ? looper : Looper.myLooper());
        setTag(debugTag);
        if (isDebug()) {
            StringBuilder message = new StringBuilder();
            message.append("[DEV] ");
            message.append("created in ");
            if (null == looper) message.append("calling"); 
            message.append("thread");
            Log.d(tag, message.toString());
        }
        init(null, notifier);
    }
    
    /**
     * With a master, this manager shares the master's looper, so both handle their step messages
     * on one thread; with null, it uses the calling thread's looper and runs its own threads.
     */
    public RequestThreadManager(RequestThreadManager manager, Releasable notifier, String debugTag) {
        super(((null != manager) ? manager.getLooper() : Looper.myLooper()));
        setTag(debugTag);
        if (isDebug()) {
            StringBuilder message = new StringBuilder();
            message.append("[DEV] ");
            message.append("created ");
            if (null != manager) message.append("under master"); 
            else message.append("in calling thread");
            Log.d(tag, message.toString());
        }
        init(manager, notifier);
    }        
    /**
     * A changed cap posts MSG_STEP1_TRY_SEND. Under a larger cap, pending work can start; under a
     * smaller cap, surplus idle threads stop. Null lifts the cap.
     */
    public void setLimit(Integer limit) {
        applyLimit(limit);
    }

    /**
     * Returns the new request's id, or 0 when the request is null or no id is free; the request is
     * ordered and run later, after MSG_STEP2_PUSH_TODO.
     */
    public int submit(WorkRequest request) {
        return enqueue(request);
    }
    
    /**
     * Overridable ordering hook, called under the lock for each non-dropped request. Return true
     * only after placing the request in queue yourself; returning false or throwing makes
     * handleMessage fall back to addToQueue.
     */
    public boolean accept(LinkedList queue, WorkRequest request) {
        return addToQueue(queue, request);
    }
    /**
     * Marks the request with this id as dropped in the first queue that holds it; the actual
     * ending or thread interrupt happens later in MSG_STEP3_PULSE.
     */
    public void cancel(int requestId) {
        cancelById(requestId);
    }

    /**
     * Returns at once: it only marks draining and posts MSG_STEP4_TERMINATE, and busy threads stop
     * as they finish.
     */
    public void shutdown() {        
        beginShutdown();
    }

    /**
     * Hook called on the manager's looper after each request's own onFinished, with drop true when
     * the request was dropped or could not be dispatched.
     */
    @SuppressWarnings("static-method")
    public void onRequestDone(WorkRequest request, boolean drop) {
        //do nothing.
    }
    
    /**
     * Gates every [DEV] log, the tag passed to workers and elapsed-time measurement; with a
     * constant false, all those branches are skipped.
     */
    public static final boolean isDebug() {
        return false;
    }
    
    /**
     * Every case mutates state under lock and may pick a Releasable. That Releasable is released
     * after the switch, outside the lock, with its exceptions swallowed.
     */
    @Override
    public void handleMessage(Message message) {
        Releasable extraTask = null;
        switch (message.what) {
        case MSG_STEP1_TRY_SEND: {
            synchronized (lock) {
                // Dispatch runs first, so a raised cap starts pending work before the idle pool is
                // sized against the new busy count.
                Releasable newTask = dispatch();
                extraTask = newTask;

                //check if too many idle
                int maxReserve;
                StringBuilder logBuffer = null;
                Throwable ignoreOnRelease = null;
                
                // Idle threads to keep: one when uncapped, otherwise the cap minus busy threads.
                // E.g. with the cap lowered from 4 to 1, 1 busy and 2 idle, the reserve is 0, so
                // both idle threads quit.
                if (null == maxThreads) {
                    maxReserve = 1;
                } else {
                    maxReserve = Math.max(0, maxThreads - busyThreads.size());
                }
                // A failed removeFirst ends the loop, and its throwable is attached to the log
                // entry.
                while (null == ignoreOnRelease && maxReserve < idleThreads.size()) {
                    ThreadSlot slot; 
                    try {
                        slot = (ThreadSlot)idleThreads.removeFirst();
                    } catch (Throwable ignoreOnAcquire) {
                        ignoreOnRelease = ignoreOnAcquire;
                        slot = null;
                    }
                    if (null != slot) {
                        terminateThread(slot);
                        if (isDebug()) {
                            if (null == logBuffer) {
                                logBuffer = new StringBuilder();
                                logBuffer.append("[DEV] ");
                                logBuffer.append("shrink");
                            }
                            logBuffer.append(" TH").append(slot.index);
                        }
                    }
                }
                if (null != logBuffer) {
                    logBuffer.append(" in idle");
                    Log.d(tag, logBuffer.toString(), ignoreOnRelease);
                    logState();
                }
                // This break leaves the switch, not only the synchronized block.
                break;
            }
        }
        case MSG_STEP2_PUSH_TODO:
            // Collapses repeated posts of this step into this single run, since the loop below
            // drains all of waiting anyway.
            removeMessages(message.what);
            synchronized (lock) {
                while (true) {
                    WorkRequest request;
                    try { 
                        // removeFirst throws on an empty list, which is treated here as the end of
                        // waiting.
                        request = (WorkRequest)waiting.removeFirst(); 
                    } catch (Throwable ignoreOnRelease) { 
                        request = null;
                    }
                    if (null != request) {
                        //push request and try setup thread
                        if (!request.isDropped()) {
                            Boolean accepted;
                            try {
                                accepted = accept(pending, request);
                            } catch (Throwable ignoreOnCaptureAndRelease) {
                                Log.w(tag, "use default scheduler", ignoreOnCaptureAndRelease);
                                accepted = null;
                            }
                            // Null means accept threw and false means it declined; both fall back
                            // to the default ordering of addToQueue.
                            if (null != accepted) {
                                if (!accepted) {
                                    addToQueue(pending, request);
                                }
                            } else { 
                                //use default scheduler
                                addToQueue(pending, request);
                            }
                            if (isDebug()) {
                                String requestName = request.toString();
                                char stateChar = stateChar(accepted);
                                Log.d(tag, "[DEV] put " + requestName + " into <" + stateChar + ">waiting");
                            }
                        } else {
                            // drop item
                            if (isDebug()) {
                                String requestName = request.toString();
                                Log.d(tag, "[DEV] not put " + requestName + " into waiting");
                            }                            
                            // Dropped before being ordered: it is ended at once with drop true,
                            // and the notifier is released.
                            extraTask = notifier;                            
                            endRequest(request, true, "drop request");
                        }
                        
                    }
                    // Once waiting is empty, pending work is dispatched; dispatch's result is kept
                    // only if no drop already chose the notifier.
                    if (null == request) {
                        Releasable dispatched = dispatch();
                        if (null == extraTask) {
                            extraTask = dispatched;    
                        }
                        break;
                    }
                }
            }
            break;
        case MSG_STEP3_PULSE:
            removeMessages(message.what);
            synchronized (lock) {
                // Non-short-circuit | makes all three queues get swept even after one of them
                // reports a removal.
                if (removeFinished(waiting, '-') |
                    removeFinished(pending, 'w') |
                    removeFinished(running, 'r')) {                    
                    extraTask = notifier;
                }
            }
            break;
        case MSG_STEP4_TERMINATE:
            removeMessages(message.what);
            synchronized (lock) {
                // A null id marks every request dropped. The sweep then ends the ones not running
                // and interrupts the threads of those still running.
                abortMatching(waiting, null, '-');
                abortMatching(pending, null, 'w');
                abortMatching(running, null, 'r');
                                
                if (removeFinished(waiting, '-') |
                    removeFinished(pending, 'w') |
                    removeFinished(running, 'r')) {
                    extraTask = notifier;
                }
                ThreadSlot slot;
                // Quits every idle thread; busy threads are quit by recycleThread when they
                // finish, because draining is now set.
                do {
                    try {
                        slot = (ThreadSlot)idleThreads.removeFirst();
                    } catch (Throwable ignoreOnRelease) {
                        slot = null;
                    }
                    if (null != slot) {
                        terminateThread(slot);  
                        if (isDebug()) {
                            int index = slot.index;
                            Log.d(tag, "[DEV] terminate TH" + index + " in idle");
                        }                        
                    }
                } while (null != slot);
                logState();
            }
            break;
        // Posted by a worker through postResult with the finished request in obj; this case has no
        // break and simply reaches the end of the switch.
        case MSG_STEP5_FREE_TH:
            synchronized (lock) {
                extraTask = onThreadDone(((WorkRequest)message.obj));
            }
        }
        
        if (null != extraTask) {
            try { 
                extraTask.release(); 
            } catch (Throwable e) {
                //ignore
            }
        }
    }
    
    private void setTag(String debugTag) {
        tag = debugTag;
        // Default tag when none is given, the same one the worker-side statics use.
        if (null == tag) tag = "ReqThreadMgr";
    }
    
    private void init(RequestThreadManager manager, Releasable doneNotifier) {
        lock = new Object();
        // A new manager runs one request at a time until setLimit changes the cap.
        maxThreads = 1; //allow single thread
        nextRequestId = 1;
        waiting = new LinkedList();
        pending = new LinkedList();
        running = new LinkedList();            
        notifier = doneNotifier;
        master = manager;
        idleThreads = new LinkedList();
        busyThreads = new LinkedList();
    }
    
    private void applyLimit(Integer limit) {
        StringBuilder logBuffer = null;
        if (isDebug()) {
            logBuffer = new StringBuilder();
            logBuffer.append("[DEV] ");
            logBuffer.append("limit ");
        }
        synchronized (lock) {
            if (null != logBuffer) logBuffer.append(maxThreads).append("->").append(limit);
            Integer oldLimit = maxThreads;
            maxThreads = limit;
            
            //check allow send
            boolean isDirty = true;
            // A step is posted only when the cap really changed. The comparison is by value, so
            // equal Integer objects count as unchanged, and null to null is also unchanged.
            if (oldLimit == null && limit == null) {
                isDirty = false;
            } else if (null != oldLimit && null != limit && oldLimit.intValue() == limit.intValue()) {
                isDirty = false;
            }
            
            if (isDirty) {
                sendEmptyMessage(MSG_STEP1_TRY_SEND);
            }
            
            if (null != logBuffer) Log.d(tag, logBuffer.toString());
        }
    }
    
    private int enqueue(WorkRequest request) {
        int processId = 0;
        StringBuilder logBuffer = null;
        Releasable extraTask = null;
        
        if (isDebug()) logBuffer = new StringBuilder().append("[DEV] ");
        
        if (null == request) {            
            if (null != logBuffer) {
                logBuffer.append("invalid request");
                Log.d(tag, logBuffer.toString());
            }
        } else {            
            synchronized (lock) {
                // Searches from nextRequestId for an id that no queue holds; 0 means every id is
                // taken.
                int requestId = nextFreeRequestId(nextRequestId);
                if (requestId <= 0) {
                    Log.e(tag, "run out of request ID - " + nextRequestId);
                    logBuffer = null;
                } else {                    
                    if (null != logBuffer) {
                        logBuffer.append("new request id: ");
                        if (nextRequestId != requestId)
                            logBuffer.append("(from ").append(nextRequestId).append(") ");
                        if (request instanceof ThreadedWorkRequest) { 
                            logBuffer.append("MS").append(requestId);
                            WorkRequest originalRequest = ((ThreadedWorkRequest)request).parentRequest; 
                            if (null != originalRequest) {
                                logBuffer.append("-REQ").append(originalRequest.getPriority());
                            }
                        } else {
                            logBuffer.append("REQ").append(requestId);
                        }
                    }
                    processId = requestId;
                    // The counter advances by one from its own value, not from the id found, and
                    // wraps to 1 past Integer.MAX_VALUE.
                    nextRequestId++;
                    if (nextRequestId <= 0) nextRequestId = 1;    
                                        
                    // A successful submit after shutdown clears draining, so finished threads can
                    // be kept idle again.
                    draining = false;
                    //update request state and put into waiting queue
                    request.looper = null;
                    // The request id is stored in the priority field; lookups by id elsewhere
                    // compare getPriority() against it.
                    request.priority = processId;                        
                    // Clears state left from any earlier run, so the same request object starts
                    // fresh when it is submitted again.
                    request.running = false;
                    request.error = null;
                    request.value = null;
                    request.setDropped(false);                                
                    waiting.add(request);
                    
                    extraTask = notifier;
                    // Ordering and dispatch happen on the looper; when called from that looper,
                    // they run after the current message.
                    sendEmptyMessage(MSG_STEP2_PUSH_TODO);
                }
                
                if (null != logBuffer) Log.d(tag, logBuffer.toString());
            }
            // Released after the lock is left, as in handleMessage, and any throw is ignored.
            if (null != extraTask) {
                try { 
                    extraTask.release(); 
                } catch (Throwable ignoreOnRelease) {
                    //ignore
                }
            }                    
        }
        
        return processId;
    }
    
    private boolean addToQueue(LinkedList queue, WorkRequest request) {        
        StringBuilder logBuffer = null;
        if (isDebug()) {
            logBuffer = new StringBuilder();
            logBuffer.append("[DEV] ");
            logBuffer.append("accept ").append(request);
            logBuffer.append(" and in-queue ");
        }
        
        // Agents are ordered by priority2, highest first and stable among equals. The scan runs
        // from the tail past lower entries and inserts after the first entry with equal or higher
        // priority2, or after an entry that is not an agent. E.g. priority2 [5,3,1] plus a new 3
        // gives [5,3,3,1].
        if (request instanceof ThreadedWorkRequest) {
            int priority = unboxOrDefault(((ThreadedWorkRequest)request).priority2);
            int previous = queue.size() - 1;
            int index = -1;
            while (0 > index && 0 <= previous) {
                WorkRequest slot = (WorkRequest) queue.get(previous);
                if (null != slot) {
                    if (slot instanceof ThreadedWorkRequest) {
                        int slotLevel = unboxOrDefault(((ThreadedWorkRequest)slot).priority2);
                        if (slotLevel < priority) {
                            previous--;
                            continue;
                        } 
                        index = previous + 1;
                        if (null != logBuffer) { logBuffer.append("(=<) "); }
                    } else {
                        index = previous + 1;
                        if (null != logBuffer) { logBuffer.append("(!=) "); }
                    }
                } else {
                    // A null entry stops the scan, and the request takes its place, ahead of it.
                    if (null != logBuffer) { logBuffer.append("(null) "); }
                    index = previous;
                }
            }
            // No entry at or above this priority was found, so the request goes to the head.
            if (0 > index) index = 0; 
            queue.add(index, request);
            if (null != logBuffer) { logBuffer.append(index + 1); }
        } else {
            // Plain requests keep arrival order at the tail.
            queue.add(request);
            if (null != logBuffer) { logBuffer.append(queue.size()); }
        }
        
        if (null != logBuffer) { logBuffer.append('/').append(queue.size()); }
        if (null != logBuffer) { Log.d(tag, logBuffer.toString()); }        
        // Always true, so handleMessage reaches its own fallback only when an overriding accept
        // declines or throws.
        return true;
    }
    
    private void cancelById(int processId) {
        boolean dirty = false;
        synchronized (lock) {
            // Stops at the first queue with a match; nextFreeRequestId keeps ids unique across the
            // three queues.
            dirty = abortMatching(waiting, processId, '-');
            if (!dirty) {
                dirty = abortMatching(pending, processId, 'w');
            }
            if (!dirty) {
                dirty = abortMatching(running, processId, 'r');
            }
        }
        
        if (dirty) {
            // Ending and interrupting happen only in the sweep, even when called on the looper
            // itself.
            sendEmptyMessage(MSG_STEP3_PULSE);
        }
    }
    
    /**
     * Marks matching requests dropped without removing them. With id null, every request matches
     * but the result stays false; with an id, the loop stops at the first match. Under a master,
     * agents are matched and marked through their parent request.
     */
    private boolean abortMatching(LinkedList queue, Integer id, char sourceName) {
        boolean foundIt = false;
            for (int cursor = 0; !foundIt && cursor < queue.size(); ++cursor) {
                WorkRequest request = (WorkRequest)queue.get(cursor);
                if (null == request) { continue; }                    
                ThreadedWorkRequest agentRequest = null;
                if (null != master && request instanceof ThreadedWorkRequest) {
                    agentRequest = (ThreadedWorkRequest)request;
                    request = agentRequest.parentRequest;
                }
                boolean isMatched;
                if (null != request) {
                    if (null != id) {
                        isMatched = (request.getPriority() == id);
                        foundIt = isMatched;
                    } else {
                        isMatched = true; //terminated all. (i.e. shutdown)
                    }      
                } else {
                    Log.e(tag, agentRequest + " leak for abort check");
                    isMatched = false;
                }
                if (isMatched) {
                    if (isDebug()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("[DEV] ");
                        builder.append(null != id ? "drop" : "stop").append(" [").
                        append(sourceName).append(']').
                        append(request);
                        Log.d(tag, builder.toString());
                    }
                    request.setDropped(true);
                }
            }
        
            return foundIt;
    }
    
    /**
     * Sweeps dropped requests and returns true if any was removed. A dropped request that is not
     * running is removed and ended; a running one has its worker interrupted and is ended later by
     * its completion. Under a master, agents are not removed here: a dropped parent only triggers
     * master.cancel with the agent's master-side id.
     */
    private boolean removeFinished(LinkedList queue, char sourceName) {
        boolean isDirty = false;
        for (int cursor = 0; cursor < queue.size(); ++cursor) {
            WorkRequest request = (WorkRequest)queue.get(cursor);
            if (null == request) continue;
            if (null != master && request instanceof ThreadedWorkRequest) {
                ThreadedWorkRequest agent = (ThreadedWorkRequest)request;
                request = agent.parentRequest;
                if (null == request) {
                    Log.e(tag, agent + " leak for abort notify");
                } else if (request.isDropped()) {
                    if (isDebug()) {
                        String requestName = agent.toString();
                        Log.d(tag, "[DEV] interrupt " + requestName);
                    }
                    master.cancel(agent.getPriority());
                }
            } else {
                if (request.isDropped()) {
                    if (!request.running) {
                        queue.remove(cursor);
                        // Steps back, so the element shifted into this index is not skipped.
                        --cursor;                        
                        if (isDebug()) {
                            Log.d(tag, "[DEV] ends [" + sourceName + "]" + request.toString());
                        }
                        isDirty = true;
                        endRequest(request, true, "drop (" + sourceName + ")" );
                    } else {
                        interruptRequest(request);
                    }                    
                }
            }
        }
        
        return isDirty;
    }
    
    private void beginShutdown() {
        //drain all request
        synchronized (lock) {
            draining = true;
        }
        sendEmptyMessage(MSG_STEP4_TERMINATE);
    }
    
    /**
     * Runs both callbacks even if the first throws, and each failure is only logged. looper is set
     * to this manager's looper before onFinished runs.
     */
    private void endRequest(WorkRequest request, boolean isDrop, String reason) {
        if (null != request) {
            request.looper = this.getLooper();
            StringBuilder message = new StringBuilder();
            if (null != reason) message.append(reason).append(' ');
            message.append("REQ").append(request).append(" ending");
            
            // step1 - request callback
            Throwable local = null;
            try { request.onFinished(isDrop); } 
            catch (Throwable e) { local = e; }
            
            if (null != local) Log.d(tag, message.toString(), local);
            
            // step2 - manager callback
            local = null;
            try { onRequestDone(request, isDrop); } 
            catch (Throwable e) { local = e; }
            
            if (null != local) Log.d(tag, message.append("(G)").toString(), local);
        }
    }
    
    /**
     * Pops as many pending requests as capacity allows and hands each to a thread or to the
     * master. Anything it cannot place is ended as dropped, and then the notifier is returned;
     * otherwise the result is null. Capacity is the cap minus busy threads, or minus running
     * agents when a master is set. E.g. with cap 3, 1 busy and 5 pending, it sends 2 and leaves 3.
     */
    private Releasable dispatch() {
        int toPush = pending.size();
        if (0 >= toPush) {
            return null;
        }
            
        //check capacity
        int allowPush;
        if (null == maxThreads) {
            allowPush = toPush;
        } else {
            if (null == master) {
                allowPush = Math.max(0, maxThreads - busyThreads.size());
            } else {
                allowPush = Math.max(0, maxThreads - running.size());
            }
            allowPush = Math.min(toPush, allowPush);
        }
        
        //display
        if (isDebug()) {
            StringBuilder builder = new StringBuilder();
            builder.append("[DEV] ");
            builder.append("send ").
            append(allowPush).
            append(" requests(");
            if (toPush > allowPush) {
                builder.append("remain").append(toPush - allowPush).append('/');
            }
            builder.append("max");
            if (null == maxThreads) {
                builder.append('-');
            } else {
                builder.append(maxThreads);
            }
            if (null == master) {
                builder.append("/busy").append(busyThreads.size());
            } else {
                builder.append("/master").append(running.size());
            }
            builder.append(") to process");
            Log.d(tag, builder.toString());
        }
        
        //pop and assign
        Releasable extraTask = null;
        StringBuilder builder = null;
        while (allowPush > 0) {
            allowPush--;
            
            WorkRequest request = null;
            try { request = (WorkRequest)pending.removeFirst(); }
            catch (Throwable ignoreOnRelease) { request = null; }            
            // An empty list has still used up one unit of allowPush; any remaining iterations find
            // nothing too.
            if (null == request) continue;
            
            if (isDebug()) {
                builder = new StringBuilder();
                builder.append("[DEV] ");
                builder.append("not ");
                if (null != master) { builder.append("master-"); }
                builder.append("process ").
                append(request);
            }
            
            boolean isAssigned;
            if (request.isDropped()) {
                isAssigned = false;                    
                if (null != builder) {
                    builder.append(" due to abort");
                }
            } else if (null != master) {
                //master, create agent request
                ThreadedWorkRequest agent = new ThreadedWorkRequest();
                agent.parentRequest = request;
                agent.priority2 = priority;
                agent.handler = this;
                agent.debug = isDebug();
                agent.tag = tag;
                int masterId = master.submit(agent);
                // submit returns 0 for a null agent or when the master has no free id.
                if (masterId <= 0) {                    
                    if (null != builder) {
                        builder.append(" err").append(masterId);
                    }                        
                    isAssigned = false;
                } else {
                    // The original is marked running, but the agent is what goes into running, and
                    // on completion it is matched by its master-side id.
                    request.running = true;
                    isAssigned = true;
                    request = agent;
                }
            } else {
                isAssigned = assignToThread(request);
                if (!isAssigned && null != builder) {
                    builder.append(" due to thread leak");
                }
            }
            
            if (isAssigned) {
                running.add(request);
            } else {
                //not running, end request
                if (null != builder) {
                    Log.d(tag, builder.toString());
                }
                if (null == extraTask) {
                    extraTask = notifier;    
                }
                endRequest(request, true, "drop waiting");                    
            }
        }
        
        return extraTask;
    }

    private Handler createHandler(Looper looper) {
        return new ThreadMessageHandler(this, looper);
    }
    
    /**
     * Null maps to 1, which is Thread.MIN_PRIORITY when used as a thread priority.
     */
    static int unboxOrDefault(Integer v) {
        return (null != v) ? v.intValue() : 1;
    }
    
    /**
     * Returns the failure instead of throwing, e.g. the IllegalArgumentException that
     * Thread.setPriority raises for a value outside MIN_PRIORITY to MAX_PRIORITY.
     */
    static Throwable trySetPriority(Thread thread, int priority) {
        Throwable err = null;
        try { thread.setPriority(priority); }
        catch (Throwable e) {err = e; }
        return err;
    }

    /**
     * Thread.interrupted reads and clears the current thread's interrupt flag.
     */
    private static boolean consumeInterrupt(Thread thread) {
        boolean flag = false;
        try { flag = Thread.interrupted(); }
        catch (Throwable ignoreThread) { }
        return flag;
    }
    
    /**
     * Reuses the first idle thread or starts a new HandlerThread, moves its slot to busyThreads
     * and posts MSG_RUN_ON_THREAD to the thread's handler. Returns false only when no thread index
     * is free or the new thread fails to start.
     */
    private boolean assignToThread(WorkRequest request) {
        ThreadSlot slot = null;
        try { 
            slot = (ThreadSlot)idleThreads.removeFirst(); 
        } catch (Throwable ignoreThreadGet) {}
        
        StringBuilder builder = null;
        if (isDebug()) {
            builder = new StringBuilder();
            builder.append("[DEV] ");
            builder.append("place ").
            append(request).
            append(" to thread ");
        }
        
        if (null == slot) {
            Integer freeThreadId = nextFreeThreadId(nextThreadId);
            if (null == freeThreadId) {
                Log.e(tag, "run out of thread ID - " + nextThreadId);
                return false;
            }            
            if (null != builder) {
                if (freeThreadId != nextThreadId) {
                    builder.append("(from ").append(nextThreadId).append(") new-");
                } else {
                    builder.append("new-");
                }
                builder.append('[').append(tag).append("]-");
            }
            
            // Rolled back below if start throws, so the same index is tried again next time.
            nextThreadId++;
            
            slot = new ThreadSlot(this);
            slot.index = freeThreadId;
            slot.thread = new HandlerThread(tag + "-TH" + slot.index);            
            try {
                slot.thread.start();
            } catch (Throwable err) {
                nextThreadId--;
                if (null != builder) {
                    builder.append("TH").append(freeThreadId).append("-fail");
                }                
                slot = null;
            }
            if (null != slot) {           
                // HandlerThread.getLooper blocks until the started thread has prepared its looper.
                slot.handler = createHandler(slot.thread.getLooper());
            }
        }
        
        if (null != slot) {
            slot.request = request;
            request.running = true;
            busyThreads.add(slot);
            
            Handler myHandler = slot.handler;
            
            // Priority is set again on each assignment, reused threads included.
            int priority = unboxOrDefault(this.priority);
            
            Throwable err = trySetPriority(slot.thread, priority);
                      
            if (null != builder) {
                builder.append("TH").append(slot.index).append("-pri").append(priority);
                Log.d(tag, builder.toString(), err);
                logState();
            }
            
            // The tag is passed only in debug mode; runOnThread treats a non-null tag as the
            // switch for its own logging.
            myHandler.sendMessage(myHandler.obtainMessage(MSG_RUN_ON_THREAD, new Object[] { slot, isDebug() ? tag : null }));
        }
                
        return null != slot;
    }
    
    
    /**
     * Runs on the worker thread. execute's return value or thrown error is stored on the request
     * and never rethrown. Returns elapsed milliseconds when measuring, otherwise 0.
     */
    static long executeRequest(Looper thisLooper, WorkRequest request, boolean isMeasure) {
        long time = 0;
        request.looper = thisLooper;
        if (!isMeasure) {
            // do nothing.
        } else {
            time = SystemClock.elapsedRealtime();
        }
        try { request.value = request.execute(request); } 
        catch (Throwable e) { request.error = e; }
        if (isMeasure) {
            time = SystemClock.elapsedRealtime() - time;
        }
        return time;
    }
    
    /**
     * index only labels the error log; the request travels to handleMessage as obj of
     * MSG_STEP5_FREE_TH.
     */
    static void postResult(int index, Handler thisHandler, WorkRequest request, String tag) {
        try {
            thisHandler.sendMessage(thisHandler.obtainMessage(MSG_STEP5_FREE_TH, request));
        } catch (Throwable err) {
            if (null == tag) tag = "ReqThreadMgr";
            Log.e(tag, new StringBuilder().append("REQ").append(index).append(" result fail").toString(), err);
        }
    }
    
    /**
     * Called on a worker thread with the slot posted by assignToThread. It clears a stale
     * interrupt, executes the request and posts MSG_STEP5_FREE_TH back whenever a slot is present,
     * even with no request, so the manager logs that case.
     */
    void runOnThread(Looper thisLooper, ThreadSlot slot, String tag) {
        String logTag = tag;
        if (null == logTag) {
            logTag = "ReqThreadMgr";
        }
        
        // Stays -1 in the result log when the slot holds no request.
        int priority = -1;

        if (null == slot) {
            Log.e(logTag, "thread active leak");
        } else {
            WorkRequest request = slot.request;
            if (null == request) {
                Log.e(logTag, "thread active request leak");
            }
            else {
                //run on background
                // clean interrupt first
                boolean dropped = consumeInterrupt(slot.thread);
                if ((null != tag)) {
                    StringBuilder message = new StringBuilder();
                    message.append("[DEV] ");
                    message.append("run ").append(request);                            
                    message.append(" on TH");
                    message.append(slot.index).append("-pri").append(Thread.currentThread().getPriority());
                    if (dropped) {
                        message.append(" (previous drop)");
                    }
                    message.append(" begin");
                    Log.d(logTag, message.toString());
                }
                
                boolean isMeasure = isDebug();                                     
                long time = executeRequest(thisLooper, request, isMeasure);
                
                StringBuilder message = null;
                if ((null != tag)) {
                    message = new StringBuilder();
                    message.append("[DEV] ");
                    message.append("run ").append(request);
                    message.append(" on TH");
                    message.append(slot.index).append("-pri").append(Thread.currentThread().getPriority());
                    message.append(" end");
                    if (isMeasure) {
                        message.append(", ").append(time).append("ms");
                    }
                }
                else if (null != request.getError()) {
                    message = new StringBuilder();
                    message.append(request);
                    message.append(" exception");
                    if (isMeasure) {
                        message.append(", ").append(time).append("ms");
                    }
                }
                
                if (null != message) {
                    Log.d(logTag, message.toString(), request.getError());
                }
                priority = request.getPriority();
            }
            
            postResult(priority, this, request, logTag);
        }
    }
        
    /**
     * Linear search of busyThreads by request id; returns -1 when no slot holds it.
     */
    private int findBusyIndex(int priority) {
        int busyIndex;
        for (busyIndex = 0;
                busyIndex < busyThreads.size();
                ++busyIndex) {
            ThreadSlot slot = null; 
            try {
                slot = (ThreadSlot)busyThreads.get(busyIndex);
            } catch (Throwable err) { }
            if (null != slot && 
                null != slot.request && 
                slot.request.getPriority() == priority) {
                break;
            }
        }
        if (busyIndex >= busyThreads.size()) {
            busyIndex = -1;
        }
        return busyIndex;
    }

    /**
     * Interrupts the worker running this request. This only has an effect if execute watches the
     * interrupt flag, and the flag is cleared before that thread's next request.
     */
    private void interruptRequest(WorkRequest request) {
        StringBuilder logBuffer = null;
        Throwable whenGet = null;
        ThreadSlot slot = null;
        int indx = findBusyIndex(request.getPriority());
        if (-1 != indx) {
            try { slot = (ThreadSlot)busyThreads.get(indx); } 
            catch (Throwable e) {whenGet = e; }
            if (null != slot && null != slot.thread) {
                if (isDebug()) {
                    logBuffer = new StringBuilder();
                    logBuffer.append("[DEV] ");
                    logBuffer.append("interrupt ").append(request);
                    Log.d(tag, logBuffer.toString());
                }
                try { slot.thread.interrupt(); }
                catch (Throwable whenInterrupt) {
                    if (null != logBuffer) {
                        Log.d(tag, logBuffer.toString(), whenInterrupt);
                    }
                }
            }
            else {
                Log.e(tag, "thread-list" + indx + " interrupt leak for " + request, whenGet);
            }
        }
        else {
            Log.e(tag, "thread interrupt leak for " + request);
        }
    }
    
    /**
     * Frees or recycles the thread, removes the request from running by id and ends the original
     * request, using its dropped state as the drop flag. It then posts MSG_STEP2_PUSH_TODO so the
     * freed capacity is used. Returns the notifier only when the entry was found in running.
     */
    private Releasable onThreadDone(WorkRequest request) {
        if (null == request) {
            Log.e(tag, "thread completion leak");
        }
        else {
            boolean isThreadRemoved ;
            ThreadedWorkRequest agent = null;
            // Under a master no own thread was used, so an agent with a parent counts as finished
            // without touching the thread lists.
            if (null != master && request instanceof ThreadedWorkRequest) {
                agent = (ThreadedWorkRequest)request;
                isThreadRemoved = (null != agent.parentRequest);
            }
            else if (request.running) {
                isThreadRemoved = recycleThread(request);
            }
            else {
                isThreadRemoved = false;
            }
            if (isThreadRemoved) {
                Releasable extraTask = null;
                boolean isRemoved = false;
                // Stops after the first id match, since ids are unique within running.
                for (int cursor = 0; !isRemoved && cursor < running.size(); ++cursor) {
                    WorkRequest running_ = (WorkRequest)running.get(cursor);
                    if (null == running_) continue;
                    if (running_.getPriority() == request.getPriority()) {
                        running.remove(cursor);
                        extraTask = notifier;
                        isRemoved = true;
                    }
                }
                if (isDebug()) {
                    StringBuilder message = new StringBuilder().append("[DEV] ").append("end ");
                    if (!isRemoved) {
                        message.append("leak ");
                    }
                    message.append(request);
                    Log.d(tag, message.toString());
                }
                else if (!isRemoved) {
                    Log.e(tag, "thread end leak for " + request);
                }
                
                if (null != agent) {
                    request = agent.parentRequest;
                }
                // running is cleared before endRequest, so callbacks see the request as finished.
                request.running = false;
                endRequest(request, request.isDropped(), "done");
                sendEmptyMessage(MSG_STEP2_PUSH_TODO);                    
                return extraTask;
            }
            else {
                Log.e(tag, "thread completion leak for " + request);
            }
        }

        return null;
    }
    
    /**
     * Moves the request's slot out of busyThreads, then keeps it idle or quits it. While draining
     * it always quits. Otherwise it is kept unless the manager is uncapped and an idle thread
     * already exists, or busy plus idle already reaches the cap. E.g. with cap 2, 1 still busy and
     * 0 idle, the slot is kept. Returns false if no busy slot ran this request.
     */
    private boolean recycleThread(WorkRequest request) {
        int indx = findBusyIndex(request.getPriority());
        if (-1 == indx) {
            return false;
        }
        ThreadSlot slot = null;
        try { slot = (ThreadSlot)busyThreads.remove(indx); }
        catch (Throwable ignoreWhenRemove) { }
        if (null == slot) {
            return false;
        }
        
        slot.request = null;
        
        StringBuilder logBuffer = null;
        if (isDebug()) {
            logBuffer = new StringBuilder().append("[DEV] ");
        }
        
        boolean allowRecycle = false;
        if (!draining) {
            boolean isFull;
            if (null == maxThreads) {
                isFull = (0 < idleThreads.size());
            }
            else {
                isFull = (maxThreads <= (busyThreads.size() + idleThreads.size()));
            }
            allowRecycle = !isFull;
        }
        
        if (allowRecycle) {
            if (null != logBuffer) { logBuffer.append("keep"); }
            idleThreads.add(slot);
        }
        else {
            if (null != logBuffer) { 
                logBuffer.append("terminate");
                if (draining) { logBuffer.append(" all"); }
            }
            terminateThread(slot);            
        }
        
        int slotIndex = slot.index;
        if (null != logBuffer) {
            logBuffer.append(" TH").append(slotIndex);
            Log.d(tag, logBuffer.toString());
            logState();
        }
        
        return true;
    }
    
    /**
     * Clears the slot's thread and handler first, so a repeated call does nothing. On API 18 and
     * later it calls quitSafely by reflection, letting messages already due finish; otherwise, or
     * if that fails, it calls quit.
     */
    private void terminateThread(ThreadSlot slot) {
        if (null == slot) {/*do nothing*/}
        else {
            HandlerThread thread = slot.thread;
            if (null == thread) {/*do nothing*/}
            else {
                slot.thread = null;
                slot.handler = null;
                
                boolean tryQuit = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try { 
                        Class.forName("android.os.HandlerThread").getMethod("quitSafely").invoke(thread);
                        tryQuit = false;
                    } catch (Throwable e) { 
                        if (isDebug()) {
                            int slotIndex = slot.index; 
                            Log.d(tag, "[DEV] fail to safe terminate TH" + slotIndex);
                        }
                    }                    
                }
                if (tryQuit) {
                    try { thread.quit(); }
                    catch (Throwable err) { 
                        if (isDebug()) {
                            int slotIndex = slot.index; 
                            Log.d(tag, "[DEV] fail to terminate TH" + slotIndex, err);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends each slot's index and its request id; an agent with a parent shows its master-side
     * id as MS and the parent's id as REQ.
     */
    private void appendThreads(StringBuilder builder, LinkedList list) {
        if (null != builder && null != list) {
            int cursor = 0;
            int N = list.size();
            for (;cursor < N; ++cursor) {
                ThreadSlot slot = null;
                try { slot = (ThreadSlot)list.get(cursor); }
                catch (Throwable err) { }
                
                if (null != slot) {
                    builder.append(" TH").append(slot.index);
                    WorkRequest request = slot.request;
                    if (null != request) {
                        if (request instanceof ThreadedWorkRequest) {
                            ThreadedWorkRequest agent = (ThreadedWorkRequest)request;
                            request = agent;
                            WorkRequest parent = agent.parentRequest;
                            if (null != parent) {
                                request = parent;
                                builder.append("-MS").append(agent.getPriority());
                            }
                        }
                        builder.append("-REQ").append(request.getPriority());
                    }
                }
            }
        }
    }
    
    /**
     * Logs only on a manager that runs its own threads, since a manager with a master keeps none.
     */
    private void logState() {
        if (null == master && isDebug()) {
            StringBuilder builder;
            boolean any = false;
            
            builder = new StringBuilder();
            builder.append("[DEV] ");
            builder.append("thread");
            if (busyThreads.size() > 0) {
                appendThreads(builder, busyThreads);
                builder.append(" busy");
                any = true;
            }
            if (idleThreads.size() > 0) {
                if (any) builder.append(',');
                appendThreads(builder, idleThreads);
                builder.append(" idle");
                any = true;
            }
            if (!any) {
                builder.append(" queue empty");
            }
            
            Log.d(tag, builder.toString());
        }
    }
    
    /**
     * Under a master, agent entries are compared by their parent's id, which belongs to this
     * manager's id space.
     */
    private boolean containsRequest(int priority, LinkedList list) {
        boolean anyMatch = false;
        outer:for (int cursor = 0; cursor < list.size(); ++cursor) {
            WorkRequest request = (WorkRequest)list.get(cursor); 
            ThreadedWorkRequest agent = null;
            if (null == request) { continue ; }
            if (null != master && request instanceof ThreadedWorkRequest) {
                agent = (ThreadedWorkRequest)request;
                request = agent.parentRequest;
            }
            if (null != request) {
                if (request.getPriority() == priority) {
                        anyMatch = true;
                        break outer;
                }
            }
            else {
                Log.e(tag, "new request leak " + agent);
            }
        }
        return anyMatch;
    }
    
    /**
     * Returns candidate if free, otherwise the next free id walking upward and wrapping past
     * overflow to 1. Returns 0 after coming back around to nextRequestId. E.g. nextRequestId 5
     * with 5 and 6 in use gives 7.
     */
    private int nextFreeRequestId(int candidate) {
        boolean used = containsRequest(candidate, waiting);
        if (!used) used = containsRequest(candidate, pending);
        if (!used) used = containsRequest(candidate, running);
        while (used) {            
            if (++candidate <= 0) candidate = 1;
            if (candidate == nextRequestId) {
                candidate = 0;
                break;
            }
            used = containsRequest(candidate, waiting);
            if (!used) used = containsRequest(candidate, pending);
            if (!used) used = containsRequest(candidate, running);
        }
        return candidate;
    }
    
    private boolean containsThreadId(int indx, LinkedList list) {
        boolean anyMatch = false;
        for (int cursor = 0; cursor < list.size(); ++cursor) {
            ThreadSlot slot = (ThreadSlot)list.get(cursor);
            if (null == slot) { continue; }
            if (slot.index == indx) {
                anyMatch = true;
                break;
            }
        }
        return anyMatch;
    }
    
    /**
     * Same walk for thread indexes over idle and busy slots, returning null after coming back
     * around to nextThreadId; unlike request ids, this walk does not skip zero or negative values.
     */
    private Integer nextFreeThreadId(int candidate) {
        boolean used = containsThreadId(candidate, idleThreads);
        if (!used) used = containsThreadId(candidate, busyThreads);
        while (used) {
            if (++candidate == nextThreadId) { return null; }
            used = containsThreadId(candidate, idleThreads);
            if (!used) used = containsThreadId(candidate, busyThreads);
        }
        return Integer.valueOf(candidate);
    }
    
    /**
     * '1' means accept placed the request, '0' that it declined, and '-' that it threw.
     */
    private char stateChar(Boolean state) {
        return (null != state) ? (state.booleanValue() ? '1' : '0') : '-';
    }
}
