package com.htc.apputil;

import android.os.Looper;

/**
 * Represents a request object to be processed in threads managed by RequestThreadManager
 */
public class WorkRequest {

    /**
     * The task to be processed. must be overriden in the derived class
     *
     * @param parent the request being run
     * @return the result of the execution
     */
    public Object execute(WorkRequest parent) {
        // The default result is null.
        return null;
    }

    /**
     * Query the looper this request is expected to run
     *
     * @return the looper assigned to this request
     */
    public final Looper getLooper() {
        return looper;
    }

    /**
     * Query the priority
     *
     * @return the priority assigned to this request
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Query if it's dropped
     *
     * @return true the request is dropped
     */
    public final synchronized boolean isDropped() {
        // The dropped flag is read and written under this object's lock. The other fields have no
        // such guard.
        return dropped;
    }

    /**
     * Query the error if any
     *
     * @return the error can be null for success
     */
    public final Throwable getError() {
        return error;
    }

    /**
     * Query the value assigned
     *
     * @return the value
     */
    public final Object getValue() {
        return value;
    }

    /**
     * Set dropped flag
     *
     * @param dropped the flag
     */
    synchronized void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public void onFinished(boolean succeeded) {
        //template override
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // For example, priority 3, running and dropped gives "REQ3(1a2b)run+drop". The hex value
        // is the identity hash, not hashCode.
        buf.append("REQ");

        buf.append(getPriority());
        buf.append('(');
        buf.append(Integer.toHexString(System.identityHashCode(this)));
        buf.append(')');

        boolean conj = false;
        if (running) {
            buf.append("run");
            conj = true;
        }

        if (isDropped()) {
            if (conj) {
                buf.append('+');
            }

            buf.append("drop");
        }

        return buf.toString();
    }

    Looper looper;

    Object value;
    int priority;

    /**
     * the request descriptor to be processed
     */
    public ServiceRequest._ServiceComponent.Request result;

    boolean running;

    private boolean dropped;

    Throwable error;
}
