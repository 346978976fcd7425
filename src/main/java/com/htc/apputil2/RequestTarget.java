package com.htc.apputil2;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Base class for request receivers. Subclasses override the hooks, whose defaults answer null,
 * false or true as shown.
 */
public class RequestTarget {

    Context context;
    ThreadInfo session;
    String logTag;
    long bootTime;
    long startTime;
    Long cachedValue;


    /**
     * answers the describing text for the target
     * @return the descriptive text.
     *
     */
    public String describe() {
        return null;
   }

    /**
     * callback for request results
     */
    public void onResult(Object c, Object b) {
    }

    /**
     * answers if the target handles the ApiCall
     * @param c the ApiCall instance
     * @return true if it responds to it else false
     *
     */
    public boolean handles(ApiCall c) {
        return false;
    }

    /**
     * answers if the request may be repeated
     *
     * @return true if the request may be repeated, else false
     */
    public boolean canRetry(boolean first) {
        return true;
    }

    /**
     * callback before the request is repeated
     */
    public void onReset() {
    }

    /**
     * answers the context
     * @return the context
     */
    public final Context getContext() {
        return context;
    }

    /**
     * answers if the target is still potentially active
     * @return true for yes
     */
    public boolean isActive() {
        return true;
    }

    /**
     * answers the current monotonic time for the target
     * @return time in milliseconds.
     *
     */
    public final long getElapsed() {
        // When attached, uses the thread's clock, which never goes backwards. Otherwise it reads
        // elapsedRealtime directly.
        if(session != null) {
            return session.monotonicTime();
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * @return the debug feature flag
     */
    public boolean isDebug() {
        return FeatureFlags.ENABLED; 
    }

    public static final boolean isStrict() {
        return false;
    }

    /**
     * @return the thread target
     */
    public final RequestTarget getOwner() {
        // Null while the target is not attached to a thread.
        return (session != null) ? session.sharedComponent : null;
    }

    /**
     * validates the request against this target
     * @param c the ApiCall to check
     * @return the error, if any
     */
    public final Throwable validate(ApiCall c) {
        return ServiceRequest.validate(this, c);
    }

    /**
     * validates the request against this target
     * @param c the ApiCall to check
     * @param applies the validation mode flag
     * @return the error, if any
     */
    public final Throwable validateWith(ApiCall c, boolean applies) {
        return ServiceRequest.validateWith(this, c, applies);
    }

    /**
     * delivers the result to the request
     * @param c the ApiCall in question
     * @param r the result
     * @param x added request completion data
     * @return the error, if any
     */
    public final Throwable deliver(ApiCall c, Object r, Bundle x) {
        // Passes this target's current debug flag through to the delivery.
        return ServiceRequest.deliver(this, c, r, x, isDebug());
    }

    /**
     * posts this target's class to the owning worker thread
     */
    public final void notifyOwner() {
        // Does nothing when detached. Otherwise it queues this class to the worker chain, where it
        // becomes the round's result class. The enqueue error is dropped.
        if(session != null) {
            session.postClass(this.getClass());
        }
    }

    /**
     * posts a request to the owning thread, where the first component that accepts it handles it
     * @param c the ApiCall to post
     * @return the error, if any
     */
    public final Throwable submit(ApiCall c) {
        if ((c != null) && (c.targetClass == null)) {
            c.targetClass = getClass();
        }
        return (session != null)
            ? session.worker.dispatchToChain(new ProviderStateHolder(c, null, getElapsed(), false))
            : new IllegalStateException("not attached");
    }

    /**
     * appends a description of the ApiCall to a log entry
     * @param trace the part of the log entry text to append data to
     * @param c the ApiCall reference in question
     * @return the description text
     */
    public String describeTo(StringBuilder trace, ApiCall c) {
        return ServiceRequest.describeTo(c, trace);
    }

    /**
     * logs an error for the ApiCall with a given text
     * @param c the ApiCall in question
     * @param note the error context message text
     * @param t the error cause, if any, or null
     */
    public void logError(ApiCall c, String note, Throwable t) {
        ServiceRequest.logError(logTag, c, note, t);
    }

    long elapsedFor(Boolean async) {
        return ServiceRequest.elapsedFor(this, async); 
    }
}
