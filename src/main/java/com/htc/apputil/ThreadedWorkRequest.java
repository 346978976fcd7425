/*
 * Runs a wrapped parent WorkRequest on the current thread at a requested priority. execute
 * switches the priority, runs the parent through RequestThreadManager.executeRequest on this
 * request's looper, posts the outcome through handler with postResult, then restores the old
 * priority. parentRequest, handler, priority2, tag and debug are read here and must be set before
 * execute runs. A missing parent is logged and execute returns FALSE. onFinished posts the
 * parent's result again when the stored value is not TRUE.
 */
package com.htc.apputil;

import android.os.Handler;

/**
 * Simply used for a request for the master thread to schedule the processor thread to run
 */
class ThreadedWorkRequest extends WorkRequest {

    @Override
    public Object execute(WorkRequest request) {
        Object res;
        String debugTag = this.tag != null ? this.tag : "ReqThreadMgr";

        //run the parent request on this thread with the requested priority
        Thread current = Thread.currentThread();
        if (parentRequest != null) {
            int oldPrio = current.getPriority();
            int nextPrio = RequestThreadManager.unboxOrDefault(priority2);

            Throwable setPrioErr = null;
            // The priority is changed only when it differs, and an error from the attempt is used
            // only in the debug log.
            if (oldPrio != nextPrio) {
                setPrioErr = RequestThreadManager.trySetPriority(current, nextPrio);
            }

            if (debug) {
                int curPrio = current.getPriority();

                StringBuilder buf = new StringBuilder();
                buf.append("[DEV] ");
                buf.append("run ");
                buf.append(request);
                buf.append(" on thread");
                buf.append(current.getId());
                buf.append("-pri");
                buf.append(curPrio);

                // The transition is shown when a change was requested or did not take effect; e.g.
                // old 5, requested 10, applied 10 prints (5->10).
                if (oldPrio != nextPrio || nextPrio != curPrio) {
                    buf.append('(');
                    buf.append(oldPrio);
                    buf.append("->");
                    buf.append(nextPrio);
                    buf.append(')');
                }

                buf.append(" begin");

                android.util.Log.d(debugTag, buf.toString(), setPrioErr);
            }

            //run the request on the target looper
            long elapsed = RequestThreadManager.executeRequest(this.getLooper(), this.parentRequest, debug);

            StringBuilder buf = null;
            if (debug) {
                int curPrio = current.getPriority();

                buf = new StringBuilder();
                buf.append("[DEV] ");
                buf.append("run ");
                buf.append(request);

                buf.append(" on thread");
                buf.append(current.getId());
                buf.append("-pri");
                buf.append(curPrio);

                if (oldPrio != nextPrio || nextPrio != curPrio) {
                    buf.append('(');
                    buf.append(oldPrio);
                    buf.append("->");
                    buf.append(nextPrio);
                    buf.append(')');
                }

                buf.append(" end, ");
                buf.append(elapsed);
                buf.append("ms");
            } else {
                // Outside debug mode, only a failed parent is logged, with its priority and error.
                if (this.parentRequest.getError() != null) {
                    buf = new StringBuilder();
                    buf.append("request ");
                    buf.append(parentRequest.getPriority());
                    buf.append(" exception");
                }
            }

            if (buf != null) {
                android.util.Log.d(debugTag, buf.toString(), parentRequest.getError());
            }

            //post the result back through the handler
            RequestThreadManager.postResult(this.parentRequest.getPriority(), handler, this, debugTag);

            res = Boolean.TRUE;

            //restore the previous priority
            if (oldPrio != nextPrio) {
                // Puts back the priority the thread had before, so later work on this thread runs
                // at that priority.
                RequestThreadManager.trySetPriority(current, oldPrio);
            }
        } else {
            //missing the request which is expected to execute
            StringBuilder buf = new StringBuilder();
            if (debug) {
                buf.append("[DEV] ");
            }
            buf.append("master-thread ");

            if (debug) {
                buf.append(current.getId());
                buf.append(' ');
            }

            buf.append("active request leak: ");
            buf.append(request);
            android.util.Log.e(debugTag, buf.toString());

            res = Boolean.FALSE;
        }

        return res;
    }

    @Override
    public void onFinished(boolean isActive) {
        // A null or FALSE value triggers a post of the parent's result when a parent exists.
        // Without a parent, only a null value is logged.
        Boolean res = (Boolean) getValue();

        //notify the result back
        if (res == null || !res) {
            String debugTag = this.tag != null ? this.tag : "ReqThreadMgr";
            if (this.parentRequest != null) {
                RequestThreadManager.postResult(this.parentRequest.getPriority(), handler, this, debugTag);
            } else if (res == null) {
                android.util.Log.e(debugTag, "master-thread active request result leak: " + this);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MS");
        buf.append(this.getPriority());
        if (this.isDropped()) {
            buf.append("<drop>");
        }

        if (parentRequest != null) {
            buf.append('-');
            buf.append(parentRequest);
        }

        // The format is MS<priority>, then <drop> if dropped, -<parent> if there is one, and -pri
        // with the requested priority.
        return buf.append("-pri").append(RequestThreadManager.unboxOrDefault(priority2)).toString();
    }

    /**
     * The thread priority for the parent's run, passed through unboxOrDefault because it may be
     * null.
     */
    Integer priority2;

    WorkRequest parentRequest;
    Handler handler;

    String tag;

    boolean debug;

}
