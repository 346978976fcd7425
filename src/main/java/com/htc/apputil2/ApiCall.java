package com.htc.apputil2;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * <h3>ApiCall</h3>
 * <p>encapsulates an API operation and its associated state</p>
 */
public class ApiCall {
    
    /**
     * the name of the operation
     */
    String name;

    /**
     * the result object associated with the operation
     */
    AtomicReference result;

    /**
     * meta data users may associate with the request
     */
    public volatile Bundle extras;

    /**
     * the operation status; 4 when finished, 5 and 6 when the parent request applies
     */
    volatile int status;

    volatile int flags;

    /**
     * the result code for the request
     */
    volatile int resultCode;

    volatile int priority;

    volatile int retries;

    public volatile long timestamp;

    volatile String packageName;

    /**
     * For a parent call in state 5 or 6, this selects the answering target from the worker's
     * lookup table.
     */
    volatile Class targetClass;
    volatile String targetName;
    volatile boolean retained;
    volatile ApiCall parent;
    volatile Messenger replyTo;

    protected ParcelableRequest parcelable;

    /**
     * creates an instance with a name for the operation
     * 
     * @param s the name of the operation
     */
    public ApiCall(String s) {
        this.name = s;
        // Records the package of the runtime class, so a subclass reports its own package.
        this.packageName = this.getClass().getPackage().getName();
        this.result = new AtomicReference();
    }

    /**
     * answers the optional name if set else ""; does not answer null
     */
    public String getName() {
        return (this.name != null) ? name : "";
    }

    /**
     * answers if the request is completed
     *
     * @return true if it's done
     */
    public boolean isFinished() {
        // Only status 4 counts as finished; statuses 5 and 6 do not.
        return this.status == 4;
    }
    
    /**
     * answers the result code if no target class is set, else null
     */
    public Integer getResultCode() {
        // resultCode applies only while no target class is set. Otherwise the answer is null, not
        // 0.
        return (this.targetClass == null) ? (Integer)this.resultCode : (Integer)null;        
    }

    /**
     * answers the parent request if the status is 5
     *
     * @return the alternate request or null
     */
    public ApiCall getAlternate() {
        // parent serves two roles: it is the alternate at status 5 and the fallback at status 6.
        // Every other status hides it.
        return (this.status == 5) ? parent : (ApiCall) null;
    }
    
    /**
     * answers the result object
     *
     * @return the result or null
     */
    public Object getResult() {
        return this.result.get();
    }

    /**
     * answers the parent request if the status is 6
     *
     * @return the fallback request or null
     */
    public ApiCall getFallback() {
        return (this.status == 6) ? parent : (ApiCall) null;
    }
    
    /**
     * hook for subclasses to write additional state to a parcel
     *
     * @param out the Parcel to use
     * @param flags the flags for writing
     */
    public void writeExtra(Parcel out, int flags) {
    }

    /**
     * hook for subclasses to read additional state from a parcel
     *
     * @param in the Parcel to read
     */
    public void readExtra(Parcel in) {
    }

    /**
     * answers a parcelable form of this request
     *
     * @return the parcelable
     */
    public Parcelable toParcelable() {
        return ServiceRequest.toParcelable(this);
    }
    
    /**
     * answers a new ApiCall from a parcelable
     *
     * @return the new ApiCall
     */
    public static ApiCall fromParcelable(Parcelable bundle, String name) {
        return ServiceRequest.fromParcelable(bundle, name);
    }

    /**
     * writes the flags to a parcel
     *
     * @param out the intended destination
     * @param bools the flag values
     */
    public void writeFlags(Parcel out, boolean[] bools) {
        ServiceRequest.writeFlags(out, bools);
    }
    
    /**
     * reads the flags from a parcel
     *
     * @param source the Parcel to read
     */
    public void readFlags(Parcel source, boolean[] bools) {
        ServiceRequest.readFlags(source, bools);
    }    

    /**
     * answers a description of the request
     *
     * @return the description
     */
    @Override
    public String toString() {
        return ServiceRequest.describe(this, super.toString());
    }

}
